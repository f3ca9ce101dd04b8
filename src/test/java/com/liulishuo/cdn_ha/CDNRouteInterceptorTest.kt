package com.liulishuo.cdn_ha

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Collections
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/** The CDN route interceptor: a failing CDN host is left for another of its group, and remembered. */
class CDNRouteInterceptorTest {
    private lateinit var server: HttpServer
    /**
     * Synchronized because the server's handler runs on its own thread while the test thread reads
     * the list.
     */
    private val hostsSeen = Collections.synchronizedList(mutableListOf<String>())

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val host = exchange.requestHeaders.getFirst("Host").substringBefore(':')
            hostsSeen += host
            val (code, body) = if (host == "127.0.0.1") 503 to "down" else 200 to "from $host"
            exchange.sendResponseHeaders(code, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun provider(share: Double) = CDNRouteProvider(
        "device-1",
        { RawDataRoot(listOf(RawCDNConfig("a", "img", listOf(RawCDNHost("127.0.0.1", 10, "a"), RawCDNHost("localhost", 1, "b"))))) },
        { CanaryReleaseConfig(share) }
    )

    private fun get(provider: CDNRouteProvider, port: Int) =
        OkHttpClient.Builder().addInterceptor(cdnRouteInterceptor(provider)).build()
            .newCall(Request.Builder().url("http://127.0.0.1:$port/a.png").build()).execute()
            .use { it.code() to it.body()!!.string() }

    @Test
    fun switchesToTheNextHostAfterAFailureAndStartsThereNextTime() {
        val provider = provider(1.0)
        val port = server.address.port
        assertEquals(200 to "from localhost", get(provider, port))
        assertEquals(200 to "from localhost", get(provider, port))
        assertEquals(listOf("127.0.0.1", "localhost", "localhost"), hostsSeen)
    }

    @Test
    fun outsideTheCanaryShareRequestsAreNotRerouted() {
        // With share 0.0 the 503 is returned as is and no second host is tried.
        assertEquals(503 to "down", get(provider(0.0), server.address.port))
        assertEquals(listOf("127.0.0.1"), hostsSeen)
    }

    @Test
    fun everyRouteFailingThrowsWithEachRouteError() {
        // Binding port 0 and closing the socket at once yields a local port with nothing
        // listening, so every route fails to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        try {
            get(provider(1.0), closedPort)
            fail("expected CDNRouteAllFailed")
        } catch (e: CDNRouteAllFailed) {
            // The exception is expected to list each failed route's host, in the order they were
            // tried.
            assertEquals(listOf("127.0.0.1", "localhost"), e.routes.map { it.first })
        }
    }
}
