package com.liulishuo.sprout

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import com.liulishuo.sprout.loadTheAppConfig
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.utils.Config
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start of the app as the system does it: the application of the manifest, then the
 * manifest's launcher activity (or, given a `sprout://` link in the system property `link`, the
 * VIEW intent the system hands to DispatchActivity), against the backend stand-in. It saves a
 * screenshot and the screen's texts under target/screenshots. StartApp runs it for the README's
 * start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RoboConfig(qualifiers = "w360dp-h640dp-xhdpi")
class AppTest {

    private val backend = BackendServer()

    @Before
    fun pointTheAppAtTheBackend() {
        // Robolectric created the application before this method; the preference is written and
        // read again the way the application's start reads it, and so is the app config it names.
        backend.pointTheAppAtIt(initApi = false)
        backend.loadTheAppConfig()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    @Test
    fun launchAndScreenshot() {
        val app = RuntimeEnvironment.getApplication()
        // The application is the one the manifest names, created and started by the host.
        val declared = app.packageManager.getApplicationInfo(app.packageName, 0).className
        assertEquals(declared ?: android.app.Application::class.java.name, app.javaClass.name)

        val link = System.getProperty("link").orEmpty().trim()
        val intent = if (link.startsWith("sprout://")) {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName(app, DISPATCH)
        } else {
            assertNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        }
        val cls = Class.forName(intent.component!!.className)

        @Suppress("UNCHECKED_CAST")
        var activity = Robolectric.buildActivity(cls as Class<Activity>, intent).setup().get()
        // A screen that hands on and finishes (the link dispatcher, the splash) is followed to the
        // screen it started, as the system would start it.
        while (activity.isFinishing) {
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val nextClass = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(nextClass, next).setup().get()
        }
        val name = activity.javaClass.simpleName
        save(activity.window.decorView, name)
        // A dialog the screen opens (the consent, a pop-up) has a window of its own.
        ShadowDialog.getLatestDialog()?.window?.decorView?.let { save(it, "$name-dialog") }
    }

    private fun save(root: View, name: String) {
        val dir = File("target/screenshots").apply { mkdirs() }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val texts = mutableListOf<String>()
        collectTexts(root, texts)
        File(dir, "$name.txt").writeText(texts.joinToString("\n"))
        println("Screen $name: ${File(dir, "$name.png").absolutePath}")
        assertTrue(File(dir, "$name.png").length() > 0)
    }

    private fun collectTexts(view: View, into: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && !view.text.isNullOrBlank()) into += view.text.toString()
        if (view is ViewGroup) (0 until view.childCount).forEach { collectTexts(view.getChildAt(it), into) }
    }

    private companion object {
        const val DISPATCH = "com.liulishuo.sprout.launcher.DispatchActivity"
    }
}
