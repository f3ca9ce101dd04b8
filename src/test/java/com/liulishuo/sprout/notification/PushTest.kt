package com.liulishuo.sprout.notification

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import backend.BackendServer
import com.huawei.hms.push.RemoteMessage
import com.liulishuo.havok.Havok
import com.liulishuo.havok.NotificationOpenActivity
import com.liulishuo.havok.huawei.HWPushService
import com.liulishuo.sprout.launcher.SplashActivity
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.DeviceUtil
import com.liulishuo.sprout.utils.appPreferences
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Jobs 73-76: the push bridge chosen at the application's start, a pass-through message turned
 * into a notification, a tapped notification opened through NotificationOpenActivity, and the
 * Huawei message service handing its messages to the same callback. No push vendor is reachable
 * here, so everything stops at the vendor stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app = RuntimeEnvironment.getApplication()
    private val link = "https://example.org/push?id=9"
    private val payload = """{"k":"res-1","t":2,"link":"$link"}"""

    /** The activities of the app's top task, as ActivityManager reports them. */
    private fun taskOf(activities: Int) {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setTasks(listOf(ActivityManager.RunningTaskInfo().apply { numActivities = activities }))
    }

    private fun notifications() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun theApplicationsStartChoosesTheMiBridgeAndInstallsTheCallback() {
        // SproutApplication.onCreate ran NotificationBlock.init: no HMS and no vivo/OPPO here.
        assertEquals("xiaomi", Havok.getInstance().name)
        assertNotNull(Havok.getInstance().callback)
    }

    @Test
    fun aPassThroughMessageBecomesANotificationThatOpensTheSplashWithItsLink() {
        taskOf(1)
        val extras = Bundle().apply {
            putSerializable("com.liulishuo.havok.mi.extra", MiPushMessage().apply {
                title = "New lesson"
                description = "Come and learn"
                messageId = "m-1"
            })
        }
        Havok.getInstance().callback!!.onEvent(payload, extras)

        val notification = notifications().single()
        assertEquals("New lesson", notification.extras.getString("android.title"))
        assertEquals("Come and learn", notification.extras.getCharSequence("android.text").toString())
        val opened = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(SplashActivity::class.java.name, opened.component!!.className)
        assertEquals(link, opened.getStringExtra(SplashActivity.EXTRA_LINK))

        // A second message with another link: each notification opens its own link.
        val other = "https://example.org/push?id=10"
        Havok.getInstance().callback!!.onEvent(payload.replace(link, other), Bundle().apply {
            putSerializable("com.liulishuo.havok.mi.extra", MiPushMessage().apply { messageId = "m-2" })
        })
        val links = notifications().map { shadowOf(it.contentIntent).savedIntents.last().getStringExtra(SplashActivity.EXTRA_LINK) }
        assertEquals(setOf(link, other), links.toSet())

        // A payload that is not JSON shows nothing.
        Havok.getInstance().callback!!.onEvent("not json", extras)
        assertEquals(2, notifications().size)
    }

    @Test
    fun aTappedNotificationOpensTheSplashWithItsLink() {
        fun open(options: String?): NotificationOpenActivity {
            val intent = Intent(app, NotificationOpenActivity::class.java)
            if (options != null) intent.putExtra(NotificationOpenActivity.EXTRA_OPTIONS, options)
            return Robolectric.buildActivity(NotificationOpenActivity::class.java, intent).setup().get()
        }
        val encoded = Base64.encodeToString(payload.toByteArray(), Base64.DEFAULT)

        // The app is not running beyond this screen: the splash starts with the link.
        taskOf(1)
        val first = open(encoded)
        ShadowLooper.idleMainLooper()
        val splash = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        assertEquals(link, splash.getStringExtra(SplashActivity.EXTRA_LINK))
        // The screen closes a second after handing the tap on.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertTrue(first.isFinishing)

        // No options: nothing is opened and the screen closes at once.
        assertTrue(open(null).isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun theHuaweiServiceOnlyLogsDisplayMessagesAndDropsEmptyOnes() {
        taskOf(1)
        val service = Robolectric.buildService(HWPushService::class.java).create().get()
        // A display message is shown by HMS itself; the app only logs it.
        service.onMessageReceived(RemoteMessage(payload, RemoteMessage.Notification("t", "b")))
        service.onMessageReceived(null)
        assertTrue(notifications().isEmpty())
    }

    /** A push token the vendor hands over is bound at the backend with the device's alias. */
    @Test
    fun aNewPushTokenIsBoundAtTheBackendWithTheDevicesAlias() {
        val backend = BackendServer()
        app.appPreferences().edit().putString("APP_ENVIRONMENT", backend.start()).commit()
        Config.setEnvironment(app.appPreferences().getString("APP_ENVIRONMENT", "")!!)
        try {
            Havok.getInstance().callback!!.onNotificationArrived("push-token-1")
            val deadline = System.currentTimeMillis() + 60_000
            while (backend.received("pushBindings").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
            @Suppress("UNCHECKED_CAST")
            val binding = backend.received("pushBindings").single() as Pair<String, Map<String, String>>
            val (user, form) = binding
            assertEquals("", user)
            assertEquals("xiaomi", form["conduit"])
            assertEquals("push-token-1", form["conduitToken"])
            assertEquals(DeviceUtil.getDeviceId(app), form["conduitAlias"])
        } finally {
            backend.stop()
            Config.setEnvironment("")
        }
    }
}
