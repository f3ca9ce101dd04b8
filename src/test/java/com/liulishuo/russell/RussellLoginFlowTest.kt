/*
 * Runs the login processors against an HttpServer on a free local port. The handler puts each
 * request's path and JSON body into `requests` and answers with the next pair the test queued in
 * `answers`. App points the RxJava 1 API at that server with fixed pool, app and device values.
 * runFlow starts a processor and waits for its result, and the tests check both the request bodies
 * and the shape of the successes and errors.
 */
package com.liulishuo.russell

import android.app.Activity
import android.content.Context
import com.liulishuo.russell.api.rxjava1.RxJava1Api
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.network.AuthNetwork
import com.liulishuo.russell.network.RussellException
import com.liulishuo.russell.okhttp3.OkHttp3Api
import com.liulishuo.russell.weibo.WbCancelled
import com.liulishuo.russell.weibo.WeiboAuthorize
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The SMS login against a local login server: the code request, the login with the code, and the
 * error paths the screens rely on (a server error, a cancelled login).
 */
@RunWith(RobolectricTestRunner::class)
class RussellLoginFlowTest {
    private lateinit var server: HttpServer
    /**
     * Filled on the server's thread; take() in a test blocks until the request has arrived.
     */
    private val requests = LinkedBlockingQueue<Pair<String, JSONObject>>()
    /**
     * A test queues the status and body before starting the call that needs them.
     */
    private val answers = LinkedBlockingQueue<Pair<Int, String>>()
    private val android: Context get() = RuntimeEnvironment.getApplication()

    /** The context a screen of the app would be: the app's settings plus the RxJava 1 API. */
    private inner class App : RxJava1Api, Swizzle by Swizzle.defaultInstance() {
        // Read when App is constructed, so each App must be built after start() has opened the
        // server.
        override val baseURL = "http://127.0.0.1:${server.address.port}"
        override val network: AuthNetwork = OkHttp3Api.create(OkHttpClient())
        override val poolId = "pool-1"
        override val appIdKind = AppIdKind.SPROUT
        // Fixed, so the request body can be checked for "device-1".
        override val Context.deviceId: String get() = "device-1"
    }

    @Before
    fun start() {
        // Port 0 lets the system pick a free port, which the code reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.path to JSONObject(exchange.requestBody.reader().readText())
            // If no answer is queued within 5 s, the request gets 500 with "{}" and the handler
            // returns.
            val (code, text) = answers.poll(5, TimeUnit.SECONDS) ?: (500 to "{}")
            val bytes = text.toByteArray()
            // The length is sent with the headers before the body is written; closing the stream
            // ends the exchange.
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun <T, R> App.runFlow(processor: Processor<T, R>, input: T): Either<Throwable, ProcessorSuccess<R>> {
        val results = LinkedBlockingQueue<Either<Throwable, ProcessorSuccess<R>>>()
        // The callback can run on another thread, so its result goes through a blocking queue.
        processor.startFresh(input, android) { results += it }
        // If no result arrives within 5 s, poll returns null and !! throws, which fails the test.
        return results.poll(5, TimeUnit.SECONDS)!!
    }

    @Test
    fun `a code sent by SMS logs in and gives the tokens`() {
        val app = App()
        answers += 200 to """{"challengeType":"SMS_CODE","session":"s-1","challengeInfo":{"resendAfterSec":60}}"""
        val sent = app.runFlow(RequestVerificationCode, InitiateSms("13800000000", true))
        // A Left result, or any response other than SmsCode, fails here with a ClassCastException.
        val response = (sent as Right).value.result as RequestVerificationCode.Response.SmsCode
        assertEquals("s-1", response.session)
        val (codePath, codeBody) = requests.take()
        assertEquals("/api/v2/initiate_auth", codePath)
        assertEquals("SMS_CODE", codeBody.getString("authFlow"))
        assertEquals("13800000000", codeBody.getJSONObject("smsCodeParams").getString("mobile"))
        assertEquals(64, codeBody.getJSONObject("smsCodeParams").getString("sig").length)
        assertEquals("pool-1", codeBody.getString("poolId"))
        assertEquals("device-1", codeBody.getString("deviceId"))
        assertEquals("SPROUT", codeBody.getString("appId"))

        // The verify screen gets this state as a parcelable and runs it on the typed code.
        val next = RespondSMSWithoutCode("13800000000", true, response.session, response.challengeInfo)
        answers += 200 to """{"authenticationResult":{"accessToken":"at-1","refreshToken":"rt-1","expiresAtSec":1700000000,
            |"expiresInSec":7200,"mobile":"13800000000","isNewRegister":true}}""".trimMargin()
        // toBlocking().value() waits for the single and rethrows its error if it fails.
        val result = with(app) { next().toSingle("1234", android) }.toBlocking().value()
        assertEquals("at-1", result.accessToken)
        assertEquals("rt-1", result.refreshToken)
        // expiresAtSec is compared as the string "1700000000", and expiresInSec as the Int 7200.
        assertEquals("1700000000", result.expiresAtSec)
        assertEquals(7200, result.expiresInSec)
        assertEquals(true, result.isNewRegister)
        val (loginPath, loginBody) = requests.take()
        assertEquals("/api/v2/respond_to_auth_challenge", loginPath)
        assertEquals("SMS_CODE", loginBody.getString("challengeType"))
        assertEquals("s-1", loginBody.getString("session"))
        assertEquals("1234", loginBody.getJSONObject("smsResp").getString("code"))
    }

    @Test
    fun `a server error body becomes the flow's error`() {
        val app = App()
        answers += 400 to """{"code":"1005","msg":"Wrong mobile number"}"""
        // A 400 status with a code and msg body gives a Left whose value is a ProcessorException.
        val failed = app.runFlow(RequestVerificationCode, InitiateSms("138", true)) as Left
        val error = failed.value as ProcessorException
        // rootCause reaches the RussellException that carries the server's code and msg.
        val cause = rootCause(error) as RussellException
        assertEquals("1005", cause.code)
        assertEquals("Wrong mobile number", cause.msg)
        // The error records only the descriptor of the step that failed.
        assertEquals(listOf<Descriptor>(RequestVerificationCode.Descriptor), error.descriptors)

        // The same error in a 2xx reply, as the login step reads it through RxJava.
        answers += 200 to """{"code":"1012","msg":"Wrong code"}"""
        // A null challengeInfo is accepted here; only the session goes into the request.
        val next = RespondSMSWithoutCode("13800000000", true, "s-1", null)
        val errors = LinkedBlockingQueue<Throwable>()
        // The error arrives through subscribe's error callback, and the test waits up to 5 s for
        // it.
        with(app) { next().toSingle("0000", android) }.subscribe({}, { errors += it })
        assertEquals("1012", (rootCause(errors.poll(5, TimeUnit.SECONDS)!!) as RussellException).code)
    }

    @Test
    fun `a cancelled login is reported as LoginCancelled`() {
        // The Weibo SDK here cancels every login; the cancel reaches the flow.
        val app = App()
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        // A Robolectric activity is the input of the Weibo step, and the flow reports a Left.
        val weibo = app.runFlow(WeiboAuthorize, activity) as Left
        assertTrue(rootCause(weibo.value) === WbCancelled)

        // Declining the account the server offers to create ends the login as cancelled.
        app.onCreateAccount { cancel() }
        // This reply makes the server offer an account, so the handler registered above declines
        // it.
        answers += 200 to """{"challengeType":"CREATE_ACCOUNT","session":"c-1"}"""
        // The composed processor passes the OAuth reply through AuthResponseNarrowing, which is
        // where the declined account becomes LoginCancelled.
        val declined = app.runFlow(
            InitiateOAuthCode.toProcessor().compose(AuthResponseNarrowing),
            InitiateOAuthCode("WECHAT", "wx-app", "wx-code", true)
        ) as Left
        assertTrue(rootCause(declined.value) is LoginCancelled)

        // A login cancelled while its request runs never calls back.
        val results = LinkedBlockingQueue<Any>()
        // startFresh returns a function that cancels this login.
        val cancel = with(app) {
            RequestVerificationCode.startFresh(InitiateSms("13800000000", true), android) { results += it }
        }
        cancel()
        // Queued after the cancel, so the server still answers the pending request.
        answers += 200 to """{"challengeType":"SMS_CODE","session":"s-2"}"""
        // No result within 1 s shows that the cancelled flow did not call back.
        assertNull(results.poll(1, TimeUnit.SECONDS))
    }
}
