/*
 * Drives the web game's file-query and theme-download bridges the way a page would. Each bridge is
 * attached under one tag, and calls go through the dispatcher. A sync call's answer is its
 * returned string. An async answer arrives as a script handed to a recording evaluator, which the
 * test polls for the callback name while skipping progress reports. The theme test serves zip
 * archives from a loopback HTTP server. tearDown detaches every attached bridge and stops that
 * server.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.liulishuo.lingococos2dx.jsbridge.BaseJsBridge
import com.liulishuo.lingococos2dx.jsbridge.JsBridgeDispatcher
import com.liulishuo.lingococos2dx.jsbridge.JsEvaluator
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The web game's asset bridges (job 38) as a page reaches them: a call through
 * [JsBridgeDispatcher] under the page's tag, the answer read from the script evaluated back.
 */
@RunWith(RobolectricTestRunner::class)
class WebGameAssetBridgesTest {

    @get:Rule
    val dirs = TemporaryFolder()

    /**
     * Every script the bridges evaluate, in arrival order; the copy-on-write list lets the polling
     * loop read it while another thread appends.
     */
    private val evaluated = CopyOnWriteArrayList<String>()
    private val evaluator = object : JsEvaluator {
        override fun evaluate(js: String) {
            evaluated += js
        }
    }
    /**
     * Holds each bridge that attach returns, so tearDown can detach all of them.
     */
    private val attached = mutableListOf<BaseJsBridge>()
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        attached.forEach { it.detach() }
        server?.stop(0)
    }

    private fun attach(bridge: BaseJsBridge) {
        attached += bridge.attach(evaluator, TAG)
    }

    /**
     * Keeps the scripts that begin with the callback name and an opening parenthesis, cuts that
     * prefix and the last two characters, and parses the rest as a JSON object. It returns the
     * latest one whose status is not progress, or null while nothing or only progress has arrived.
     */
    private fun replyOf(callbackId: String): JsonObject? = evaluated
        .filter { it.startsWith("$callbackId(") }
        .map { JsonParser.parseString(it.substring(callbackId.length + 1, it.length - 2)).asJsonObject }
        .lastOrNull { it["status"].asString != "progress" }

    /**
     * Polls every 20 ms for at most 60 s; the error lists all scripts evaluated so far, showing
     * what did arrive.
     */
    private fun awaitReply(callbackId: String): JsonObject {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            replyOf(callbackId)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no answer to $callbackId; evaluated $evaluated")
    }

    @Test
    fun syncFileQueryAnswersTheMd5OfAGameFileAndErrorsOtherwise() {
        // Query paths are looked up under the folder the first supplier returns. The patch and
        // theme paths given to MethodRealization are never created.
        val course = dirs.newFolder("course")
        val userData = dirs.newFolder("userData")
        val file = File(course, "level1/intro.json").apply {
            parentFile!!.mkdirs()
            writeText("{\"a\":1}")
        }
        attach(SyncMethodJsBridge(MethodRealization(
            { course.absolutePath }, { dirs.root.absolutePath + "/patch" },
            { dirs.root.absolutePath + "/theme" }, { userData.absolutePath }
        )))

        val found = JsonParser.parseString(
            JsBridgeDispatcher.syncDispatch(TAG, "callMethod", "{\"path\":\"level1/intro.json\"}")
        ).asJsonObject
        // The expected digest comes from the bytes just written, hashed by the local md5 helper.
        assertEquals(md5(file.readBytes()), found["md5"].asString)

        val missing = JsonParser.parseString(
            JsBridgeDispatcher.syncDispatch(TAG, "callMethod", "{\"path\":\"level1/none.json\"}")
        ).asJsonObject
        assertEquals(3000, missing["errorCode"].asInt)

        // An empty path is refused before the lookup, an unknown method by the dispatcher.
        val invalid = JsonParser.parseString(JsBridgeDispatcher.syncDispatch(TAG, "callMethod", "{\"path\":\"\"}"))
        assertEquals(1001, invalid.asJsonObject["errorCode"].asInt)
        val unknown = JsonParser.parseString(JsBridgeDispatcher.syncDispatch(TAG, "noSuchMethod", "{}"))
        assertEquals(1002, unknown.asJsonObject["errorCode"].asInt)
    }

    @Test
    fun themeDownloadLandsTheUnpackedThemeAndReportsFailures() {
        // A zip with a single entry, built in memory; unpacked under season/spring, it gives the
        // bg.txt read back below.
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use {
                it.putNextEntry(ZipEntry("bg.txt"))
                it.write("theme background".toByteArray())
                it.closeEntry()
            }
        }.toByteArray()
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/themes/spring.zip") { exchange ->
                exchange.sendResponseHeaders(200, zip.size.toLong())
                exchange.responseBody.use { it.write(zip) }
            }
            createContext("/themes/gone.zip") { exchange ->
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
            start()
        }
        // Kept in the field so tearDown stops the server even when an assertion below fails.
        server = http
        // The port the system chose goes into every URL below.
        val base = "http://127.0.0.1:${http.address.port}"
        val themeRoot = dirs.newFolder("theme")
        attach(ThemeDownloadJsBridge({ themeRoot.absolutePath }, ThemeDownloader(RuntimeEnvironment.getApplication())))

        JsBridgeDispatcher.dispatch(TAG, "downloadTheme",
            "{\"type\":\"season\",\"name\":\"spring\",\"url\":\"$base/themes/spring.zip\"}", "cbOk")
        // awaitReply skips progress reports, so this is the download's final status.
        assertEquals("success", awaitReply("cbOk")["status"].asString)
        assertEquals("theme background", File(themeRoot, "season/spring/bg.txt").readText())

        JsBridgeDispatcher.dispatch(TAG, "downloadTheme",
            "{\"type\":\"season\",\"name\":\"autumn\",\"url\":\"$base/themes/gone.zip\"}", "cbGone")
        val gone = awaitReply("cbGone")
        assertEquals("fail", gone["status"].asString)
        assertEquals(1102, gone["data"].asJsonObject["errorCode"].asInt)
        assertTrue(!File(themeRoot, "season/autumn").exists())

        // A type that climbs out of the theme root is refused before anything is fetched.
        JsBridgeDispatcher.dispatch(TAG, "downloadTheme",
            "{\"type\":\"..\",\"name\":\"x\",\"url\":\"$base/themes/spring.zip\"}", "cbBad")
        // A refused call still answers through its callback, with the error code inside data.
        assertEquals(1001, awaitReply("cbBad")["data"].asJsonObject["errorCode"].asInt)
    }

    /**
     * Lowercase hex with two digits per byte, so the 16-byte MD5 digest gives 32 characters.
     */
    private fun md5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private companion object {
        /**
         * One tag shared by attach and every dispatch, so each call reaches the bridges attached
         * here.
         */
        const val TAG = "web_game_asset_test"
    }
}
