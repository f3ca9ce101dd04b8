/*
 * Checks how Api attaches the user's token to requests and reacts to a 401, against a plain HTTP
 * server on loopback that records the headers and query of each ping. Each test reads the token
 * through the AuthHandler fields below, so changing token or status between calls changes what the
 * next ping sends or receives.
 */
package com.liulishuo.sprout.api

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Call
import retrofit2.http.GET

/**
 * The user's token on every API request and the logout when the server no longer accepts it, as
 * SproutApplication wires Api to the user store (Api.init, then setAuthHandler).
 */
@RunWith(RobolectricTestRunner::class)
class ApiAuthTest {

    interface Ping {
        @GET("ping")
        fun ping(): Call<ResponseBody>
    }

    private lateinit var server: HttpServer
    /**
     * Status every ping answers with; a test changes it to have the server refuse.
     */
    private var status = 200
    /**
     * One entry per request, so seen.last() is always the most recent ping.
     */
    private val seen = mutableListOf<Map<String, String?>>()
    private var token: String? = "t-1"
    /**
     * Counted by the handler's logout, to show a 401 logs out exactly once.
     */
    private var logouts = 0

    @Before
    fun start() {
        // Port 0 takes a free port, read back in ping().
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/ping") { exchange ->
            seen += mapOf(
                "Authorization" to exchange.requestHeaders.getFirst("Authorization"),
                "token" to exchange.requestHeaders.getFirst("token"),
                "query" to exchange.requestURI.query
            )
            val body = "{}".toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Init comes before setAuthHandler, the order the class doc describes.
        Api.init(RuntimeEnvironment.getApplication())
        Api.setAuthHandler(object : AuthHandler {
            override fun getToken(): String? = token

            override fun logout() {
                logouts++
            }
        })
    }

    @After
    fun stop() {
        server.stop(0)
    }

    /**
     * Builds a fresh Retrofit service on each call, aimed at this test's port, and returns only
     * the HTTP status.
     */
    private fun ping(): Int =
        Api.createFullApi(Ping::class.java, "http://127.0.0.1:${server.address.port}/")
            .ping().execute().code()

    @Test
    fun theTokenGoesWithEveryRequestAndA401LogsOut() {
        assertEquals(200, ping())
        assertEquals("Bearer t-1", seen.last()["Authorization"])
        assertEquals("t-1", seen.last()["token"])
        // The app id goes in the query string rather than a header.
        assertEquals(true, seen.last()["query"]?.contains("appId="))
        assertEquals(0, logouts)

        // The server no longer accepts the token: the caller still gets the 401, and the user is
        // logged out once.
        status = 401
        assertEquals(401, ping())
        assertEquals(1, logouts)
    }

    @Test
    fun withoutATokenNoAuthorizationIsSent() {
        token = null
        assertEquals(200, ping())
        assertNull(seen.last()["Authorization"])
        assertNull(seen.last()["token"])
        // With no token, even a 200 must not trigger a logout.
        assertFalse(logouts > 0)
    }
}
