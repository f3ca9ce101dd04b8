/*
 * Tests push delivery through Havok with the Xiaomi bridge under Robolectric. Before each test the
 * Havok singleton is cleared, the app's metadata gets an app id and key, and a new Havok with the
 * bridge is set up with a callback that queues every delivery as a tagged pair. The tests feed the
 * bridge's receiver pass-through messages and register results, bind a register id through a local
 * HTTP endpoint, and, when the notification-open activity can be loaded, open it by extra, by link
 * and with an undecodable value.
 */
package com.liulishuo.havok

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import com.liulishuo.havok.llsnet.HavokLLSNetwork
import com.liulishuo.havok.xiaomi.MiHavokBridge
import com.liulishuo.havok.xiaomi.MiHavokReceiver
import com.sun.net.httpserver.HttpServer
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push through Havok on the Xiaomi bridge: messages and the register id reach the app's callback, taps hand their link on. */
@RunWith(RobolectricTestRunner::class)
class HavokTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each callback puts one pair here, tag or event name first, so a test can poll one delivery
     * and then assert that nothing else arrived.
     */
    private val received = LinkedBlockingQueue<Pair<String, Any?>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    private val callback = object : HavokCallback {
        override fun onResult(method: Int, resultMessage: String, description: String, data: String) {
            received += "result" to data
        }

        // The register test expects the register id to arrive here, under the tag token.
        override fun onNotificationArrived(fullOptions: String) {
            received += "token" to fullOptions
        }

        override fun onNotificationDismissed(fullOptions: String) {}

        // For a pass-through message the event name is expected to be the message content, with
        // the whole MiPushMessage in the bundle under EXTRA_MESSAGE.
        override fun onEvent(name: String, bundle: Bundle) {
            received += name to bundle.getSerializable(MiHavokReceiver.EXTRA_MESSAGE)
        }

        override fun onNotificationOpen(fullOptions: String) {
            received += "open" to fullOptions
        }
    }

    @Before
    fun setUpXiaomiPush() {
        // Clearing the private static field discards a Havok left by an earlier test, so this test
        // sets up a fresh one.
        Havok::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The metadata is written into the package info the shadow package manager serves, so the
        // app reads MI_APP_ID and MI_APP_KEY as if declared in its manifest.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            Bundle().apply {
                putString("MI_APP_ID", "test-app-id")
                putString("MI_APP_KEY", "test-app-key")
            }
        Havok.setInstance(Havok.Builder().setBridge(MiHavokBridge()).build())
        Havok.getInstance().setup(app, callback)
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun passThroughMessageReachesTheCallbackWithTheWholeMessage() {
        val payload = """{"k":"r1","t":1,"link":"sprout://native/home"}"""
        val receiver = MiHavokReceiver()
        // A message carrying only an id has no content and is expected to be dropped, so the first
        // delivery polled belongs to m1.
        receiver.onReceivePassThroughMessage(app, MiPushMessage().apply { messageId = "m0" })
        receiver.onReceivePassThroughMessage(app, MiPushMessage().apply {
            content = payload
            title = "New lesson"
            messageId = "m1"
        })

        val (name, message) = received.poll(5, TimeUnit.SECONDS)!!
        assertEquals(payload, name)
        assertEquals("New lesson", (message as MiPushMessage).title)
        assertEquals("m1", message.messageId)
        assertNull("a message without content is dropped", received.poll())
    }

    @Test
    fun registerIdBecomesTheTokenThatIsBoundOnTheAppsHost() {
        val bodies = LinkedBlockingQueue<String>()
        var status = 200
        server.createContext("/users/push") { exchange ->
            bodies += exchange.requestMethod + " " + URLDecoder.decode(exchange.requestBody.reader().readText(), "UTF-8")
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
        // Bind requests from this client go to the local server, whose handler records method and
        // decoded body.
        val network = HavokLLSNetwork("http://127.0.0.1:${server.address.port}")

        // A register result with a result code and reason but no arguments is expected to give no
        // token.
        MiHavokReceiver().onReceiveRegisterResult(app, MiPushCommandMessage().apply {
            command = MiPushClient.COMMAND_REGISTER
            resultCode = 70000001
            reason = "failed"
        })
        MiHavokReceiver().onReceiveRegisterResult(app, MiPushCommandMessage().apply {
            command = MiPushClient.COMMAND_REGISTER
            commandArguments = listOf("reg-1")
        })
        assertEquals("token" to "reg-1", received.poll(5, TimeUnit.SECONDS))
        assertNull("a failed registration gives no token", received.poll())

        val results = LinkedBlockingQueue<Boolean>()
        val bindCallback = HavokLLSNetwork.Callback { success, _, _, _ -> results += success }
        // The body carries conduit xiaomi, the register id as conduitToken and the alias as
        // conduitAlias; the null tag adds nothing.
        network.bindAsync(bindCallback, "reg-1", "device-1", null)
        assertTrue(results.poll(10, TimeUnit.SECONDS)!!)
        assertEquals("PUT conduit=xiaomi&conduitToken=reg-1&conduitAlias=device-1", bodies.poll())

        status = 500
        // With the alias null and 42 given, the body carries conduitTags instead, and the 500
        // answer is reported as failure.
        network.bindAsync(bindCallback, "reg-1", null, "42")
        assertFalse(results.poll(10, TimeUnit.SECONDS)!!)
        assertEquals("PUT conduit=xiaomi&conduitToken=reg-1&conduitTags=42", bodies.poll())
    }

    /** Runs once NotificationOpenActivity is in the build (it waits for thanossdk's TimeUtils). */
    @Test
    fun tapThroughNotificationOpenActivityHandsTheOptionsOn() {
        // When Class.forName throws, activityClass is null and assumeTrue makes JUnit skip the
        // test instead of failing it.
        val activityClass = try {
            Class.forName("com.liulishuo.havok.NotificationOpenActivity").asSubclass(Activity::class.java)
        } catch (e: ClassNotFoundException) {
            null
        }
        assumeTrue("NotificationOpenActivity is not in the build yet", activityClass != null)
        val options = """{"k":"r2","t":2,"link":"sprout://flutter/course?id=7"}"""
        // NO_WRAP keeps the base64 on one line, so it travels the same way as an extra and as a
        // query parameter.
        val encoded = Base64.encodeToString(options.toByteArray(), Base64.NO_WRAP)

        // setup runs the activity to resumed; the decoded options are expected at the callback at
        // once, and the activity finishes only after about a second of main looper time.
        val byExtra = Robolectric.buildActivity(activityClass!!, Intent().putExtra("options", encoded)).setup().get()
        assertEquals("open" to options, received.poll(5, TimeUnit.SECONDS))
        assertFalse(byExtra.isFinishing)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(byExtra.isFinishing)

        // The same options may instead come as the options query parameter of a view intent.
        val link = android.net.Uri.parse("havok://open").buildUpon().appendQueryParameter("options", encoded).build()
        Robolectric.buildActivity(activityClass, Intent(Intent.ACTION_VIEW, link)).setup()
        assertEquals("open" to options, received.poll(5, TimeUnit.SECONDS))

        // An empty options value is expected to finish the activity at once without reaching the
        // callback.
        val undecodable = Robolectric.buildActivity(activityClass, Intent().putExtra("options", "")).setup().get()
        assertTrue(undecodable.isFinishing)
        assertNull(received.poll())
    }
}
