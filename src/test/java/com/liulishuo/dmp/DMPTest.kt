/*
 * Runs the DMP client against a local HTTP server: an interceptor sends every request there, the
 * server queues each request's path, Authorization header and JSON body, and answers with whatever
 * answer holds. Callback results are queued too, so request() returns the next result within ten
 * seconds. The tests cover the slot request and capping of contents by recorded showings, the
 * mapping of refusals, HTTP errors and non-JSON bodies to failure and error results, and
 * evaluation of a rule tree against a map of values.
 */
package com.liulishuo.dmp

import com.liulishuo.dmp.callback.DMPCallback
import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.FailureResult
import com.liulishuo.dmp.model.RussellParams
import com.liulishuo.dmp.model.SuccessResult
import com.liulishuo.dmp.report.DMP
import com.liulishuo.dmp.utils.ParseUtils
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** DMP resource slots: the request, its answers, and contents capped by how often they were shown. */
@RunWith(RobolectricTestRunner::class)
class DMPTest {
    private lateinit var server: HttpServer
    private val requests = LinkedBlockingQueue<Pair<String, JSONObject>>()
    /**
     * Set on the test thread and read on the server's handler thread, hence volatile.
     */
    @Volatile
    private var answer = 200 to "{}"
    private val results = LinkedBlockingQueue<Any>()
    /**
     * Of these values the test checks only token-1, sent as the Bearer token.
     */
    private val russell = RussellParams("token-1", "sprout", "device-1", "s-device-1")

    private val callback = object : DMPCallback {
        override fun onSuccess(successResult: SuccessResult) {
            results += successResult
        }

        override fun onFailure(failureResult: FailureResult) {
            results += failureResult
        }

        override fun onError(errorResult: ErrorResult) {
            results += errorResult
        }
    }

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.reader().readText()
            requests += "${exchange.requestURI.path} ${exchange.requestHeaders.getFirst("Authorization")}" to JSONObject(body)
            val (code, text) = answer
            exchange.sendResponseHeaders(code, text.toByteArray().size.toLong())
            exchange.responseBody.use { it.write(text.toByteArray()) }
        }
        server.start()
        // The DMP hosts are fixed; this client sends their requests to the local server instead.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(server.address.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        // maxRetries = 0 is passed to the client for the failing answers below, where each
        // request() takes the single result it polls.
        DMP.init(RuntimeEnvironment.getApplication(), "sprout", DMP.DMPInitParams(maxRetries = 0), client)
    }

    @After
    fun stop() = server.stop(0)

    /**
     * A content with the given id and showing limit per 3600-second period, under strategy 9 and
     * in box 7 once placed in the answer.
     */
    private fun content(resourceId: Int, limit: Int) =
        """{"resourceId": $resourceId, "strategyId": 9, "frequencyLimit": $limit, "frequencyPeriodSec": 3600, "resourceContent": "ad $resourceId"}"""

    private fun request(): Any {
        DMP.request(russell, "user-1", listOf(7), "home", callback)
        return results.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun requestsSlotsAndLeavesOutContentsShownAsOftenAsTheirLimit() {
        answer = 200 to """{"code": 0, "msg": "ok", "data": [{"boxId": 7, "contents": [${content(1, 1)}, ${content(2, 0)}]}]}"""
        val first = request() as SuccessResult
        assertEquals(listOf(1, 2), first.data.resourceIds())
        val (call, body) = requests.take()
        // The project name ends the path and the token from the params goes into the Authorization
        // header.
        assertEquals("/auth/api/remoteResource/sprout Bearer token-1", call)
        assertEquals("home", body.getString("pageName"))
        assertEquals(7, body.getJSONArray("boxIds").getInt(0))

        // After this update for user-1, content 1, whose limit is 1, is expected to be left out
        // while content 2 stays.
        DMP.updateCounts("user-1", 7, 1, 9)
        assertEquals(listOf(2), (request() as SuccessResult).data.resourceIds())
        // Removing the user is expected to clear those counts, so content 1 comes back.
        DMP.removeUser("user-1")
        assertEquals(listOf(1, 2), (request() as SuccessResult).data.resourceIds())
    }

    @Test
    fun serverRefusalsAreFailuresAndBrokenAnswersErrors() {
        // A 200 with a non-zero code is a FailureResult carrying msg; a 500 is an ErrorResult
        // whose code is the status as text; a non-JSON body is an ErrorResult with code "-2".
        answer = 200 to """{"code": 4001, "msg": "no such box"}"""
        assertEquals("no such box", (request() as FailureResult).msg)
        answer = 500 to "oops"
        assertEquals("500", (request() as ErrorResult).code)
        answer = 200 to "not json"
        assertEquals("-2", (request() as ErrorResult).code)
    }

    @Test
    fun rulesCombineComparisonsOnTheCallersValues() {
        // An && node over two func nodes: age >= 4 and city in [sh, bj], each lhs naming a key in
        // the caller's map.
        val rule = JSONObject(
            """{"op": "&&",
                "lhs": {"type": "func", "value": {"op": ">=", "lhs": {"value": "age"}, "rhs": {"value": 4}}},
                "rhs": {"type": "func", "value": {"op": "in", "lhs": {"value": "city"}, "rhs": {"value": ["sh", "bj"]}}}}"""
        )
        // age given as the string "5" is expected to compare as the number 5, so the rule holds;
        // age 3 or city gz makes it false.
        assertEquals(true, ParseUtils.evaluateRule(rule, hashMapOf<String, Any>("age" to "5", "city" to "bj")))
        assertEquals(false, ParseUtils.evaluateRule(rule, hashMapOf<String, Any>("age" to 3, "city" to "bj")))
        assertEquals(false, ParseUtils.evaluateRule(rule, hashMapOf<String, Any>("age" to 5, "city" to "gz")))
    }

    /**
     * Reads the resourceId of every content in the first slot of the answer's data array.
     */
    private fun JSONArray.resourceIds(): List<Int> {
        val contents = getJSONObject(0).getJSONArray("contents")
        return (0 until contents.length()).map { contents.getJSONObject(it).getInt("resourceId") }
    }
}
