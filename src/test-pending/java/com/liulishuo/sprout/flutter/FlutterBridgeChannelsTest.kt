package com.liulishuo.sprout.flutter.channels

import android.os.Looper
import backend.BackendServer
import com.liulishuo.sprout.utils.Config
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's Flutter bridges as the engine configuration attaches them: a call sent from the Dart
 * end of the engine's messenger reaches the bridge's marked method and its reply comes back;
 * an unknown method answers notImplemented.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterBridgeChannelsTest {

    private lateinit var engine: FlutterEngine
    private val server = BackendServer()
    private lateinit var base: String

    @Before
    fun setUp() {
        base = server.start()
        Config.setEnvironment(base)
        engine = FlutterEngine(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        server.stop()
        Config.setEnvironment("")
    }

    /** What the Dart side gets back from one call. */
    private class Reply {
        var done = false
        var success: Any? = null
        var errorCode: String? = null
        var notImplemented = false
    }

    private fun callFromDart(channel: String, method: String, arguments: Any?): Reply {
        val reply = Reply()
        MethodChannel(engine.dartExecutor.dartSide, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply.success = result
                reply.done = true
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply.errorCode = errorCode
                reply.done = true
            }

            override fun notImplemented() {
                reply.notImplemented = true
                reply.done = true
            }
        })
        val deadline = System.currentTimeMillis() + 10_000
        while (!reply.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!reply.done) Thread.sleep(10)
        }
        assertTrue("no reply to $method", reply.done)
        return reply
    }

    @Test
    fun fetchHostAnswersTheHostsOfTheCurrentEnvironment() {
        FlutterFetchHostBridge().attach(engine)

        val reply = callFromDart("com.liulishuo.sprout.fetch_host", "fetch_host", null)

        val hosts = JSONObject(reply.success as String)
        assertEquals(Config.apiHost, hosts.getString("apiHost"))
        assertTrue(hosts.getString("apiHost").startsWith(base))
    }

    @Test
    fun anUnknownMethodAnswersNotImplementedAndADisposedBridgeNothing() {
        val bridge = FlutterFetchHostBridge()
        bridge.attach(engine)

        assertTrue(callFromDart("com.liulishuo.sprout.fetch_host", "no_such_method", "{}").notImplemented)

        bridge.dispose()
        assertTrue(callFromDart("com.liulishuo.sprout.fetch_host", "fetch_host", null).notImplemented)
    }
}
