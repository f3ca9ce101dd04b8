/*
 * Checks the update row of SetUpActivity against a BackendServer on which a test can publish a
 * newer APK before starting it. pointTheAppAt stores the server's base URL as APP_ENVIRONMENT,
 * applies it through Config.setEnvironment and reinitialises Api, so requests go to that server.
 * checkFromSettings then clicks the row and pumps the main looper until the expected toast or
 * dialog is present. The server is stopped after each test.
 */
package com.liulishuo.sprout.update

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.liulishuo.sprout.R
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.setuppage.SetUpActivity
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.appPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The update check of the settings screen: its row asks /phonics/configs/android_apks/latest for
 * the build's channel and offers a newer version in a dialog, or says the app is up to date.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {

    private val backend = BackendServer()

    @After
    fun stop() {
        backend.stop()
    }

    private fun pointTheAppAt(base: String) {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the read on the next line sees the new value.
        app.appPreferences().edit().putString("APP_ENVIRONMENT", base).commit()
        // Config and Api are set up in this order, so Api is rebuilt with the environment just
        // applied.
        Config.setEnvironment(app.appPreferences().getString("APP_ENVIRONMENT", "")!!)
        Api.init(app)
    }

    /** Clicks the update row and runs the main looper until [done] holds. */
    private fun checkFromSettings(done: () -> Boolean) {
        val activity = Robolectric.buildActivity(SetUpActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.view_for_update_click).performClick()
        // Polls every 20 ms for up to 60 seconds of wall clock. The final assertion reports "timed
        // out" if the condition never held.
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    @Test
    fun theInstalledVersionOrOlderIsReportedAsUpToDate() {
        // The backend stand-in offers version code 1; the app is 1.0.0 (10000).
        pointTheAppAt(backend.start())
        val upToDate = RuntimeEnvironment.getApplication().getString(R.string.update_no_new_version)
        checkFromSettings { ShadowToast.getTextOfLatestToast() == upToDate }
    }

    @Test
    fun aNewerVersionIsOfferedInADialog() {
        // The APK is published before the server starts. Its version code 20000 is above the app's
        // 10000, so the dialog is expected.
        backend.publishApk(20000, "2.0.0", "New lessons", "http://127.0.0.1/app.apk")
        pointTheAppAt(backend.start())

        // The as? cast yields null for any other dialog type, so the loop keeps waiting until an
        // AlertDialog is showing.
        checkFromSettings { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The published release note becomes the dialog's message, and the positive button carries
        // the confirm label.
        assertEquals("New lessons", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(
            RuntimeEnvironment.getApplication().getString(R.string.update_dialog_confirm),
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString()
        )
    }
}
