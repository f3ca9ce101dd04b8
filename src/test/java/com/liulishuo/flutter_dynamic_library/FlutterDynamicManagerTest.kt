/*
 * Builds a fake packaged app: the Flutter assets descriptor sits in an extra APK asset path, and
 * the two native libraries are replaced by descriptor files, each giving a download url on a local
 * server and the MD5 of the bytes served there. The first prepare runs while libapp.so answers
 * 404, so an error callback and one log line per item of the failed round are expected. With the
 * file served again, awaitPrepare is expected to succeed, the init callback reports success, the
 * custom loader is installed, and the unzipped asset and both libraries match what was served.
 */
package com.liulishuo.flutter_dynamic_library

import android.content.res.AssetManager
import com.liulishuo.flutter_dynamic_library.log.ILogger
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.loader.FlutterLoader
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The dynamic Flutter archive: its items are downloaded from the host the packaged descriptors
 * name, checked against their MD5, and hooked in (engine loader and assets); a failed download is
 * reported and a later prepare retries it.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterDynamicManagerTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Created here but started inside the test once its handler is in place; stopped after each
     * test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun stop() = server.stop(0)

    @Test
    fun downloadFailureIsReportedThenTheRetryPreparesTheArchive() {
        val app = RuntimeEnvironment.getApplication()
        val served = mapOf(
            "flutter_assets.zip" to zip("assets/flutter_assets/kernel_blob.bin" to "dart program"),
            "libapp.so" to "aot snapshot".toByteArray(),
            "libflutter.so" to "engine".toByteArray()
        )
        // Names the one file answered with 404; clearing it lets the retry download everything.
        var missing: String? = "libapp.so"
        server.createContext("/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/")
            val body = served[name]
            if (body == null || name == missing) {
                // -1 declares that no response body follows.
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            // Closing the exchange ends the response in both branches, including the body-less
            // 404.
            exchange.close()
        }
        server.start()
        // A descriptor gives the item's name, the MD5 of exactly the bytes served for it, and its
        // url on this server.
        fun descriptor(name: String) = JSONObject()
            .put("name", name)
            .put("md5", md5(served.getValue(name)))
            .put("downloadUrl", "http://127.0.0.1:${server.address.port}/$name")
            .toString()
        // What the build packs: the assets descriptor in the APK's assets, the library
        // descriptors in place of the native libraries.
        val packaged = temp.newFile("packaged.apk")
        // Adding the zip as an asset path lets the manager read flutter_assets_output.json through
        // the app's AssetManager.
        packaged.writeBytes(zip("assets/flutter_assets/flutter_assets_output.json" to descriptor("flutter_assets.zip")))
        addAssetPath(app.assets, packaged.path)
        val nativeLibs = temp.newFolder("lib")
        File(nativeLibs, "libapp.so").writeText(descriptor("libapp.so"))
        File(nativeLibs, "libflutter.so").writeText(descriptor("libflutter.so"))
        // The descriptor files now stand where the app's native libraries are looked up.
        app.applicationInfo.nativeLibraryDir = nativeLibs.path

        val logs = LinkedBlockingQueue<String>()
        FlutterDynamicManager.setLogger(object : ILogger {
            override fun d(tag: String, message: String) {
                // Only download finish and error lines are kept, so each item of a round adds one
                // line.
                if (message.startsWith("finish download http") || message.startsWith("download error http")) logs += message
            }

            override fun e(tag: String, message: String, e: Throwable) {}
        })
        val outcome = LinkedBlockingQueue<String>()
        FlutterDynamicManager.init(app, true, object : DownloadCallback {
            override fun onSuccess() {
                outcome += "success"
            }

            override fun onFailure(throwable: Throwable) {
                outcome += "failure $throwable"
            }
        })
        FlutterDynamicManager.checkPrepared(object : PrepareCallback {
            override fun onDownloading() {}

            override fun onPrepared() {
                outcome += "prepared"
            }

            override fun onError(code: PrepareCode, msg: String) {
                outcome += "$code $msg"
            }
        })

        assertEquals("NETWORK_ERROR java.lang.RuntimeException: status code = 404", outcome.poll(20, TimeUnit.SECONDS))
        // Three lines, one per item, show the first round has ended before missing is cleared, so
        // the retry cannot overlap it.
        val firstRound = List(3) { logs.poll(20, TimeUnit.SECONDS)!! } // the failed round has ended
        assertTrue("download error http://127.0.0.1:${server.address.port}/libapp.so" in firstRound)

        missing = null
        // Expected to return true within 20 seconds once the retry has prepared the archive.
        assertTrue(FlutterDynamicManager.awaitPrepare(20, TimeUnit.SECONDS))
        assertEquals("success", outcome.poll())
        assertTrue(FlutterLoader.getInstance() is MyFlutterLoader)
        // The asset is opened without the assets/ prefix its zip entry carries.
        assertEquals("dart program", app.assets.open("flutter_assets/kernel_blob.bin").reader().readText())
        assertArrayEquals(served["libflutter.so"], File(FlutterDynamicManager.getFlutterLibPath()!!).readBytes())
        assertArrayEquals(served["libapp.so"], File(FlutterDynamicManager.getAppLibPath()!!).readBytes())
    }

    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { out ->
            entries.forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
                out.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    /**
     * %32s pads the hex with leading spaces, turned into zeros, so a digest beginning with zero
     * bytes keeps all 32 digits.
     */
    private fun md5(bytes: ByteArray): String =
        String.format("%32s", BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)).toString(16)).replace(' ', '0')

    private fun addAssetPath(assets: AssetManager, path: String) {
        // addAssetPath is a hidden AssetManager method, so it is reached by reflection.
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, path)
    }
}
