/*
 * Runs the UMS library under Robolectric against a JDK HttpServer on loopback, so tracked events
 * can be read back as the JSON the library posts. The server queues each data_collect body that
 * contains "events", answers the config path with stop_heartbeat true, and answers everything else
 * with an empty object. The test points the agent's config and error URLs at that server, tracks
 * three events, sends the app to the background, and waits for one batch.
 */
package com.liulishuo.ums

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** UMS: tracked pages and actions are batched, written out when the app leaves, and uploaded. */
// The library alone, on a plain application: the app's start sets the library up with its own
// configuration first.
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = android.app.Application::class)
class UmsTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun stop() = server.stop(0)

    @Test
    fun trackedEventsReachTheCollectorWithTheirPage() {
        val batches = LinkedBlockingQueue<JSONObject>()
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.reader().readText()
            // Only bodies mentioning "events" are queued, so the poll waits for a real batch.
            if (exchange.requestURI.path == "/data_collect" && body.contains("\"events\"")) batches += JSONObject(body)
            val answer = if (exchange.requestURI.path == "/ums/config") """{"stop_heartbeat": true}""" else "{}"
            // The answers are ASCII, so their String length equals the byte count sent.
            exchange.sendResponseHeaders(200, answer.length.toLong())
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        server.start()
        val host = "http://127.0.0.1:${server.address.port}"
        UmsAgent.getInstance().init(
            RuntimeEnvironment.getApplication(), "$host/ums/config", "sprout", "key", "u1", "test", "device-1", "$host/errors"
        )

        UmsEvent.doPage("home", "main", mapOf("tab" to "study"))
        UmsEvent.s("click_banner", hashMapOf("id" to "3"))
        // The expected params for this event hold only "result", so the null-valued entry is
        // dropped.
        UmsEvent.track("login_result", mapOf("result" to "1", "child_registered" to null))
        // The summary's last line is a background event on the home page, recorded after the three
        // tracked events.
        UmsEvent.onBackground()

        // poll gives null after 20 seconds, and then the !! fails the test.
        val batch = batches.poll(20, TimeUnit.SECONDS)!!
        assertEquals("device-1", batch.getString("device_id"))
        val events = batch.getJSONArray("events")
        // Each event becomes "type name @page params", so order, page and params are checked in
        // one assertion.
        val summary = (0 until events.length()).map { events.getJSONObject(it) }
            .map { "${it.getString("type")} ${it.getString("name")} @${it.getString("page_name")} ${it.getJSONObject("params")}" }
        assertEquals(
            listOf(
                "4 home @home {\"tab\":\"study\"}",
                "5 click_banner @home {\"id\":\"3\"}",
                "10 login_result @home {\"result\":\"1\"}",
                "7 background @home {}"
            ),
            summary
        )
    }
}
