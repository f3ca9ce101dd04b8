package com.liulishuo.sprout.notification

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import backend.BackendServer
import com.android.internal.util.XmlUtils
import com.liulishuo.havok.Havok
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.getWithToken
import com.liulishuo.sprout.idleUntil
import com.liulishuo.sprout.setuppage.AppInfoActivity
import com.liulishuo.sprout.setuppage.SetUpActivity
import com.liulishuo.sprout.signIn
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.web.WebActivityHelper
import com.liulishuo.sprout.web.WebActivityNative
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Jobs 73-75 for a returning user: the process starts with a signed-in user stored on the device;
 * the start sets push up, so the token the vendor hands over is bound for that user, and a message
 * with a web link, or a link to one of the app's own screens, that arrives while the app runs
 * opens it. Its own class (and so its own JVM): the push setup runs once per process, at the first
 * start, and its callback keeps that start's application.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SignedInStartPushTest {

    private val backend = BackendServer()

    @After
    fun stop() {
        backend.stop()
        Config.setEnvironment("")
    }

    /** Writes [values] into the app's preference file [name] the way a previous run left it. */
    private fun storeBeforeTheStart(name: String, values: Map<String, String>) {
        val dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.liulishuo.sprout-dataDir").toFile()
        val file = File(dataDir, "shared_prefs/$name.xml").apply { parentFile!!.mkdirs() }
        file.outputStream().use { XmlUtils.writeMapXml(values, it) }
    }

    @Test
    fun aSignedInStartBindsThePushTokenAndOpensTappedLinksWhileTheAppRuns() {
        val base = backend.start()
        val token = backend.signIn("13800000003")
        val user = backend.getWithToken("/users", token)
        storeBeforeTheStart("sprout.admin", mapOf("APP_ENVIRONMENT" to base))
        storeBeforeTheStart("sprout.user", mapOf("token" to token, "user" to user.toString()))

        // The start: Robolectric creates the application now, with the stored user.
        val app = RuntimeEnvironment.getApplication()
        assertTrue(UserManager.isLoggedIn())

        // The vendor hands the registered token over.
        Havok.getInstance().callback!!.onNotificationArrived("push-token-2")
        idleUntil("the push binding") { backend.received("pushBindings").isNotEmpty() }
        @Suppress("UNCHECKED_CAST")
        val binding = backend.received("pushBindings").single() as Pair<String, Map<String, String>>
        val (bound, form) = binding
        assertEquals(user.getString("id"), bound)
        assertEquals("push-token-2", form["conduitToken"])

        // A message with a web link while the app shows more than one screen: the page opens at once.
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setTasks(listOf(ActivityManager.RunningTaskInfo().apply { numActivities = 2 }))
        fun tap(link: String): Intent {
            Havok.getInstance().callback!!.onEvent("""{"k":"res-1","t":2,"link":"$link"}""", Bundle().apply {
                putSerializable("com.liulishuo.havok.mi.extra", MiPushMessage().apply { messageId = link })
            })
            return shadowOf(app).nextStartedActivity
        }
        val link = "https://example.org/push?id=9"
        val opened = tap(link)
        assertEquals(WebActivityNative::class.java.name, opened.component!!.className)
        assertEquals(link, (opened.getSerializableExtra("config") as WebActivityHelper.WebLaunchConfig).url)
        // The app's own links to the settings, the app info and a web page open the same way.
        assertEquals(SetUpActivity::class.java.name, tap("sprout://native/setting").component!!.className)
        assertEquals(AppInfoActivity::class.java.name, tap("sprout://native/infoDetection").component!!.className)
        val page = tap("sprout://web?url=https://example.org/page")
        assertEquals("https://example.org/page", (page.getSerializableExtra("config") as WebActivityHelper.WebLaunchConfig).url)
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
