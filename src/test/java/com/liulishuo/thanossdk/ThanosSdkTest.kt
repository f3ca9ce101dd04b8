/*
 * Runs the monitoring SDK against a JDK HttpServer on a free loopback port. The server answers the
 * config, upload, ping and redirect paths and queues every request after answering it. Before each
 * test the global api is restored to the one the process started with, internalApi is cleared and
 * old log files are deleted, so each test's init starts fresh. A test stores the server URL in the
 * SDK's preferences, calls init, logs or makes OkHttp calls, and flushes. It then reads the
 * uploads back by splitting the multipart body and decoding the varint-delimited Thanos envelopes.
 * uploadStatus and configResponse let a test change the server's answers, and every wait gives up
 * after 60 seconds.
 */
package com.liulishuo.thanossdk

import android.content.Context
import android.util.Base64
import org.robolectric.RuntimeEnvironment
import com.liulishuo.thanossdk.api.Api
import com.liulishuo.thanossdk.api.api
import com.liulishuo.thanossdk.api.getApi
import com.liulishuo.thanossdk.api.internalApi
import com.liulishuo.thanossdk.network.NetworkReportSchedule
import com.liulishuo.thanossdk.network.ThanosEventListener
import com.liulishuo.thanossdk.thanosnative.ThanosNative
import com.liulishuo.thanossdk.utils.ControlFeatureStateUtils
import com.sun.net.httpserver.HttpServer
import com.liulishuo.thanossdk.utils.FileUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import thanos.ClientError
import thanos.ClientLog
import thanos.NetworkMetrics
import thanos.NetworkTransactionMetricsResponse
import thanos.OSType
import thanos.Thanos

/**
 * The monitoring SDK as the app starts it (getApi().init with a base URL in its config): records
 * are written to the process's log files and uploaded, encoded, to the configured server; OkHttp
 * calls are measured through HttpEventListener.
 */
// The library alone, on a plain application: the app's start sets the library up with its own
// configuration first.
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = android.app.Application::class)
class ThanosSdkTest {

    /** One request the local Thanos server received. */
    private class Received(val path: String, val query: String?, val authorization: String?, val contentType: String?, val body: ByteArray)

    private lateinit var server: HttpServer
    private lateinit var baseUrl: String
    /**
     * The server's handler threads add to this queue and the test thread takes from it, so a
     * blocking queue is used.
     */
    private val received = LinkedBlockingQueue<Received>()
    /**
     * The status the upload paths answer with; a test sets 500 to make uploads fail.
     */
    private val uploadStatus = AtomicInteger(200)
    /**
     * The JSON the config path answers with; a test may replace it before calling init.
     */
    private val configResponse = AtomicReference<String>()

    @Before
    fun startSdk() {
        // Port 0 lets the system pick a free port; the real one is read back into baseUrl.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes()
            val path = exchange.requestURI.path
            // Paths not listed get 404, which the network metrics test uses for its "/missing"
            // call.
            val (status, reply) = when (path) {
                "/config/v2" -> 200 to configResponse.get()
                "/upload", "/upload/crash" -> uploadStatus.get() to "{}"
                "/ping" -> 200 to "pong"
                "/moved" -> 302.also { exchange.responseHeaders.add("Location", "/ping") } to ""
                else -> 404 to "not found"
            }
            val bytes = reply.toByteArray()
            // The length given is the byte count of the reply, which is what is written.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            // Recorded once answered, so a test that changes the answer affects later requests only.
            received.add(
                Received(
                    path, exchange.requestURI.rawQuery,
                    exchange.requestHeaders.getFirst("Authorization"),
                    exchange.requestHeaders.getFirst("Content-Type"), body
                )
            )
        }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}"
        // The config answer points the SDK's host back at this same server.
        configResponse.set("""{"host":"$baseUrl","heartbeatInterval":60}""")

        // A fresh SDK for each test: back to the placeholder the process starts with, and no log
        // files left by an earlier test.
        ContextUtils.applicationContext?.let { FileUtils.getThanosDir(it) }?.let { File(it).listFiles()?.forEach(File::delete) }
        // The first test stores the api the process started with, and every test puts it back.
        // Clearing internalApi makes init set the SDK up again.
        pristineApi = pristineApi ?: api
        api = pristineApi!!
        internalApi = null
    }

    @After
    fun stopSdk() {
        // Stops uploads before the server they would go to is stopped.
        getApi().pauseUpload()
        server.stop(0)
    }

    private fun initSdk() {
        val context = RuntimeEnvironment.getApplication()
        // The app's setting: the base URL the SDK talks to.
        context.getSharedPreferences(ThanosConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("host", baseUrl).commit()
        // The app id and secret passed here make up the Basic authorization checked in the first
        // test, and 42 is the user id sent in the config query.
        getApi().init(context, "sprout", "device-1", "secret", 42L, OkHttpClient.Builder(), debug = true)
    }

    @Test
    fun clientLogIsRecordedAndUploadedEncodedToTheConfiguredServer() {
        initSdk()
        // The config request comes first, and its query carries the user id and the OS type.
        val config = awaitRequest("/config/v2")
        assertTrue(config.query!!.contains("user_id=42"))
        assertTrue(config.query.contains("os_type=ANDROID"))

        getApi().logInfo("Lesson", "started", 12, "LessonActivity.kt", "onCreate")
        getApi().flushLogs()

        // Uploads without a ClientLog envelope are skipped and used up.
        val (upload, envelopes) = awaitUpload { it.any { e -> e.message_name == "ClientLog" } }
        // The expected header is "Basic " plus the Base64 of the app id and secret joined by a
        // colon. NO_WRAP keeps a line break out of the header.
        val basic = "Basic " + Base64.encodeToString("sprout:secret".toByteArray(), Base64.NO_WRAP)
        assertEquals(basic, upload.authorization)
        // single() requires the upload to hold exactly this one envelope.
        val envelope = envelopes.single()
        val log = ClientLog.ADAPTER.decode(envelope.message_bytes)
        assertEquals("started", log.message_body)
        assertEquals("Lesson", log.tag)
        assertEquals(ClientLog.LogLevel.INFO, log.log_level)
        assertEquals(12, log.line)
        assertEquals("onCreate", log.func_name)
        val meta = envelope.common_property.client_meta
        assertEquals("sprout", meta.app_id)
        assertEquals("device-1", meta.device_id)
        assertEquals(OSType.ANDROID, meta.os_type)
        // The user id passed to init shows up as the login "42", and the user is marked as logged
        // in.
        assertEquals("42", meta.user_login)
        assertEquals(true, meta.user_logged)
        assertNotNull(envelope.common_property.uuid)

        // An uploaded log file is deleted.
        awaitTrue("uploaded log files are deleted") { ThanosNative.fetchLogFile().isNullOrEmpty() }
    }

    @Test
    fun okHttpCallsAreRecordedAsNetworkMetrics() {
        initSdk()
        // The SDK's listener factory is what records each call of this client.
        val client = OkHttpClient.Builder().eventListenerFactory(ThanosEventListener.getFactory()).build()

        client.newCall(Request.Builder().url("$baseUrl/ping").build()).execute().use {
            assertEquals("pong", it.body()!!.string())
        }
        client.newCall(Request.Builder().url("$baseUrl/missing").build()).execute().use {
            assertEquals(404, it.code())
            it.body()!!.string()
        }
        // A redirect the client does not follow ends the call, and is recorded too.
        client.newBuilder().followRedirects(false).build()
            .newCall(Request.Builder().url("$baseUrl/moved").build()).execute().close()
        // Binding a free port and closing it at once leaves a port with nothing listening, so the
        // call below fails with a refused connection.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        try {
            client.newCall(Request.Builder().url("http://127.0.0.1:$closedPort/refused").build()).execute().close()
        } catch (expected: IOException) {
        }
        getApi().flushLogs()

        // One record per call: ping, missing, moved and refused make four. byPath picks each
        // call's single transaction by its URL ending.
        val metrics = awaitRecords("NetworkMetrics", 4).map { NetworkMetrics.ADAPTER.decode(it.message_bytes) }
        fun byPath(path: String) = metrics.single { it.network_transaction_metrics.single().request.url.endsWith(path) }
            .network_transaction_metrics.single()

        val ping = byPath("/ping")
        assertEquals(200, ping.response.status_code)
        assertEquals(NetworkTransactionMetricsResponse.ErrorType.NONE, ping.response.error_type)
        assertEquals("127.0.0.1", ping.request.ip)
        assertNotNull(ping.request.network_state)
        // The body "pong" is 4 bytes long.
        assertEquals(4L, ping.response.common_size.body_length)
        assertTrue(ping.fetch_start_timestamp_usec > 0)
        // The timestamps must not go backwards: fetch start, then request start, then response
        // end.
        assertTrue(ping.request_start_timestamp_usec >= ping.fetch_start_timestamp_usec)
        assertTrue(ping.response_end_timestamp_usec >= ping.request_start_timestamp_usec)

        val missing = byPath("/missing")
        assertEquals(404, missing.response.status_code)
        // A 404 still came back over a working connection, so its error type is HTTP rather than
        // NETWORK.
        assertEquals(NetworkTransactionMetricsResponse.ErrorType.HTTP, missing.response.error_type)

        assertEquals(302, byPath("/moved").response.status_code)

        val refused = byPath("/refused")
        // A refused connection has no response status; it is recorded as a network error with a
        // specific error code.
        assertEquals(NetworkTransactionMetricsResponse.ErrorType.NETWORK, refused.response.error_type)
        assertNotEquals("unknown", refused.response.error_code)
    }

    @Test
    fun aFeatureTheServerSwitchesOffRecordsNothing() {
        // The server's config turns off the ClientLog message service.
        configResponse.set(
            """{"host":"$baseUrl","heartbeatInterval":60,
               "thanosMessageServiceState":[{"thanosMessageService":"ClientLog","disabled":true}]}"""
        )
        initSdk()
        // The config is applied after init returns, so the test waits for the switch before
        // logging.
        awaitTrue("the server's switch is applied") { !ControlFeatureStateUtils.isClientLogEnabled() }

        getApi().logError("Lesson", "dropped")
        getApi().reportError("lesson", 7, "audio failed")
        getApi().flushLogs()

        val envelopes = awaitUpload { it.any { e -> e.message_name == "ClientError" } }.second
        // Only the error report is uploaded; the logError record is dropped because ClientLog is
        // switched off.
        assertEquals(listOf("ClientError"), envelopes.map { it.message_name })
        val error = ClientError.ADAPTER.decode(envelopes.single().message_bytes)
        assertEquals("lesson", error.domain)
        assertEquals(7, error.code)
    }

    @Test
    fun aFailedUploadKeepsTheLogForTheNextFlush() {
        initSdk()
        awaitRequest("/config/v2")
        // Set after the config request arrived; only the upload paths answer 500.
        uploadStatus.set(500)
        getApi().logWarning("Upload", "kept")
        getApi().flushLogs()

        val failed = awaitUpload { it.any { e -> e.message_name == "ClientLog" } }.second
        assertEquals("kept", ClientLog.ADAPTER.decode(failed.single().message_bytes).message_body)
        // After the failed upload exactly one log file remains on disk.
        awaitTrue("the failed upload's file is kept") { ThanosNative.fetchLogFile()?.size == 1 }

        uploadStatus.set(200)
        // The second flush sends the same record again, and this time the server accepts it.
        getApi().flushLogs()
        val retried = awaitUpload { it.any { e -> e.message_name == "ClientLog" } }.second
        assertEquals("kept", ClientLog.ADAPTER.decode(retried.single().message_bytes).message_body)
        awaitTrue("the file is deleted once sent") { ThanosNative.fetchLogFile().isNullOrEmpty() }
    }

    @Test
    fun theNetworkReportRunsOnlyInsideItsConfiguredWindow() {
        val context = RuntimeEnvironment.getApplication()
        // scheduleReport refuses an unset window (0, 0), a window whose start is after its end,
        // and a window already over. It accepts one that opens in an hour and closes in two.
        val schedule = NetworkReportSchedule(ThanosConfig.from(context))
        val now = System.currentTimeMillis()
        assertFalse("unset", schedule.scheduleReport(NetworkReportSchedule.MSG_TYPE_REPORT, 0, 0))
        assertFalse("reversed", schedule.scheduleReport(NetworkReportSchedule.MSG_TYPE_REPORT, now + 20_000, now + 10_000))
        assertFalse("over", schedule.scheduleReport(NetworkReportSchedule.MSG_TYPE_REPORT, now - 20_000, now - 10_000))
        assertTrue("coming", schedule.scheduleReport(NetworkReportSchedule.MSG_TYPE_REPORT, now + 3_600_000, now + 7_200_000))
    }

    private fun awaitRequest(path: String): Received {
        // One 60-second deadline covers the whole wait. Requests to other paths are taken off the
        // queue and discarded, so the order in which a test waits matters.
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            // poll waits only for the time left and gives null when it runs out, which ends the
            // loop.
            val next = received.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: break
            if (next.path == path) return next
        }
        throw AssertionError("no request to $path")
    }

    /** The next upload whose envelopes [accept] takes. */
    private fun awaitUpload(accept: (List<Thanos>) -> Boolean): Pair<Received, List<Thanos>> {
        while (true) {
            // Each upload that accept turns down is used up; awaitRequest's timeout ends the loop
            // if no upload matches.
            val upload = awaitRequest("/upload")
            val envelopes = records(upload)
            if (accept(envelopes)) return upload to envelopes
        }
    }

    /** Envelopes named [name] from the uploads, until [count] are seen. */
    private fun awaitRecords(name: String, count: Int): List<Thanos> {
        val found = mutableListOf<Thanos>()
        while (found.size < count) {
            // Records gather across uploads and may go past count when one upload brings several.
            found += records(awaitRequest("/upload")).filter { it.message_name == name }
        }
        return found
    }

    private fun awaitTrue(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError(what)
            // Checks the condition every 20 milliseconds until it holds or the deadline passes.
            Thread.sleep(20)
        }
    }

    /** The Thanos envelopes of an upload: the "thanos_bytes" part holds varint-delimited records. */
    private fun records(upload: Received): List<Thanos> {
        // The multipart boundary is read from the request's Content-Type.
        val boundary = upload.contentType!!.substringAfter("boundary=").trim()
        // ISO-8859-1 maps each byte to one character and back, so the binary part survives split
        // and substring unchanged.
        val text = String(upload.body, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").single { it.contains("name=\"thanos_bytes\"") }
        // The part's headers end at the first blank line; the CRLF before the next boundary
        // belongs to the delimiter and is removed.
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        val input = ByteArrayInputStream(content.toByteArray(Charsets.ISO_8859_1))
        val result = mutableListOf<Thanos>()
        while (true) {
            val size = readVarint(input) ?: break
            val bytes = ByteArray(size)
            // The whole record must be there; a short read means the body was cut.
            assertEquals(size, input.read(bytes))
            result += Thanos.ADAPTER.decode(bytes)
        }
        return result
    }

    /**
     * Reads a varint: seven bits per byte, low group first, with the high bit meaning more bytes
     * follow. For the bytes 0xAC 0x02, 0x2C | (0x02 shl 7) gives 44 + 256 = 300.
     */
    private fun readVarint(input: InputStream): Int? {
        var shift = 0
        var value = 0
        while (true) {
            val b = input.read()
            if (b < 0) {
                // End of input before the first byte of a varint means no more records; ending
                // partway through a varint fails.
                assertEquals("a record is cut off", 0, shift)
                return null
            }
            value = value or ((b and 0x7f) shl shift)
            if (b and 0x80 == 0) return value
            shift += 7
        }
    }

    companion object {
        /** The placeholder Api the process starts with, captured before the first init. */
        private var pristineApi: Api? = null
    }
}
