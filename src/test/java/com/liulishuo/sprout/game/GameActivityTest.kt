package com.liulishuo.sprout.game

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.liulishuo.lingococos2dx.aix.bridge.VideoPlayerStudentBridge
import com.liulishuo.lingococos2dx.jsbridge.JsBridgeDispatcher
import com.liulishuo.lingoplayer.view.LingoVideoView
import com.liulishuo.sprout.idleUntil
import com.liulishuo.sprout.R
import com.liulishuo.sprout.homepage.MainActivity
import com.liulishuo.sprout.homepage.RestartGameActivity
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.util.DataSource

/**
 * The Cocos game host as the app reaches it: launched for a page with its parameters, it hands
 * them to the game through the App bridge (`cocos_bridge_tag`), answers the game's calls, and
 * restarts itself through RestartGameActivity. The engine is a stand-in, so the game's side is the
 * bridge call the engine would make, and its answers are the scripts the engine is handed to run.
 * The engine's native search paths are kept by [ShadowLingoCocos2dxHelper].
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLingoCocos2dxHelper::class], instrumentedPackages = ["com.liulishuo.lingococos2dx"])
class GameActivityTest {

    private fun call(method: String, params: String = "{}") =
        JsBridgeDispatcher.syncDispatch(TAG, method, params)

    /** The answers to [callbackId] so far: the engine is handed `callbackId(reply);` to run. */
    private fun answers(callbackId: String): List<JsonObject> = ShadowLog.getLogsForTag("Cocos2dxJsJavaBridge")
        .map { it.msg.removePrefix("evalString: ") }
        .filter { it.startsWith("$callbackId(") }
        .map { JsonParser.parseString(it.substring(callbackId.length + 1, it.length - 2)).asJsonObject }

    /** Turns the main looper until an answer to [callbackId] matches [done]. */
    private fun awaitAnswer(callbackId: String, done: (JsonObject) -> Boolean = { it["status"].asString != "progress" }): JsonObject {
        var answer: JsonObject? = null
        idleUntil("an answer to $callbackId") { answer = answers(callbackId).firstOrNull(done); answer != null }
        return answer!!
    }

    /** Launches the game the way the app's entries do and starts the screen it asked for. */
    private fun startGame(page: String, params: String): GameActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        GameActivity.launch(host, page, params)
        val intent = shadowOf(host).nextStartedActivity
        assertNotNull("the game screen is started", intent)
        assertEquals(GameActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
    }

    @Test
    fun theLaunchedPageReachesTheGameOnceThroughLaunchOption() {
        startGame("study", """{"lessonId":"l-1"}""")

        val first = JsonParser.parseString(call("launchOption")).asJsonObject
        val target = first.getAsJsonObject("targetPage")
        assertEquals("study", target["page"].asString)
        assertEquals("l-1", target.getAsJsonObject("params")["lessonId"].asString)
        // Consumed by the first read.
        val second = JsonParser.parseString(call("launchOption")).asJsonObject
        assertTrue(second["targetPage"] == null || second["targetPage"].isJsonNull)
    }

    @Test
    fun aPageDispatchedToTheRunningGameReplacesTheLaunchedOne() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        GameActivity.launch(host, "study", "{}")
        val game = Robolectric.buildActivity(GameActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        GameActivity.launch(host, "review", "{}")
        game.newIntent(shadowOf(host).nextStartedActivity)

        val target = JsonParser.parseString(call("launchOption")).asJsonObject.getAsJsonObject("targetPage")
        assertEquals("review", target["page"].asString)
    }

    @Test
    fun theAppBridgeAnswersTheGamesCalls() {
        val game = startGame("eva", "{}")

        val info = JsonParser.parseString(call("deviceAndAppInfo")).asJsonObject
        assertTrue(info["canPunchIn"].asBoolean)
        assertEquals(game.filesDir.absolutePath, info["baseDirectory"].asString)
        assertEquals(1, info.getAsJsonArray("aixAllowedProviders").size())

        // The loading page is hidden and the video view behind the game shown.
        val decor = game.window.decorView as ViewGroup
        val loading = (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<ImageView>().single()
        assertEquals(View.VISIBLE, loading.visibility)
        call("hideNativeLoadingPage")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, loading.visibility)

        // Hiding the game brings the home screen forward; exiting finishes the game.
        call("hideGameInterface")
        assertEquals(MainActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
        call("exitGame")
        assertTrue(game.isFinishing)
    }

    @Test
    fun restartGameKillsTheGameAndRelaunchesTheSamePage() {
        val game = startGame("calendar", """{"month":3}""")

        call("restartGame")
        val restart = shadowOf(game).nextStartedActivity
        assertEquals(RestartGameActivity::class.java.name, restart.component!!.className)

        val screen = Robolectric.buildActivity(RestartGameActivity::class.java, restart).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        val again = shadowOf(screen).nextStartedActivity
        assertEquals(GameActivity::class.java.name, again.component!!.className)
        assertEquals("calendar", again.getStringExtra(GameActivity.TARGET_PAGE))
        assertEquals("""{"month":3}""", again.getStringExtra(GameActivity.LAUNCH_PARAMS))
        assertTrue(screen.isFinishing)
    }

    /** Jobs 24, 39: the game asks for the local AIX channel; the AIX native bridges then build. */
    @Test
    fun initAixEnvironmentLetsTheStudentVideoBridgeBuild() {
        startGame("aix", "{}")

        JsBridgeDispatcher.dispatch(TAG, "initAixEnvironment", """{"aixSdk":"local"}""", "cbAix")
        assertEquals("success", awaitAnswer("cbAix")["status"].asString)
        assertNotNull(VideoPlayerStudentBridge.create())
    }

    /** Jobs 24, 25: the game downloads a lesson's model, then a recording is scored with it. */
    @Test
    fun startRecordScoresWithTheDownloadedModel() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(10)
                return sizeInBytes
            }
        })
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use {
                it.putNextEntry(ZipEntry("models/apple.bin"))
                it.write(ByteArray(16))
                it.closeEntry()
            }
        }.toByteArray()
        val loopback = InetAddress.getLoopbackAddress()
        val http = HttpServer.create(InetSocketAddress(loopback, 0), 0).apply {
            createContext("/lesson.zip") { exchange ->
                exchange.sendResponseHeaders(200, zip.size.toLong())
                exchange.responseBody.use { it.write(zip) }
            }
            start()
        }
        startGame("study", "{}")

        try {
            JsBridgeDispatcher.dispatch(TAG, "downloadCourseAsset",
                """{"zipUrl":"http://${loopback.hostAddress}:${http.address.port}/lesson.zip"}""", "cbZip")
            assertEquals("success", awaitAnswer("cbZip")["status"].asString)
        } finally {
            http.stop(0)
        }
        assertTrue(File(PathManager.getPathInfo().getCourseDirPath(), "models/apple.bin").isFile)

        JsBridgeDispatcher.dispatch(TAG, "startRecord", """{"spokenText":"apple","modelPath":"models/apple.bin"}""", "cbRec")
        awaitAnswer("cbRec") { it["status"].asString == "progress" && it["data"].asJsonObject["event"]?.asString == "start" }
        call("stopRecord")
        val scored = awaitAnswer("cbRec")
        assertEquals("success", scored["status"].asString)
        assertEquals("apple", scored["data"].asJsonObject["detail"].asJsonObject["sentence"].asString)

        // A model not downloaded yet.
        JsBridgeDispatcher.dispatch(TAG, "startRecord", """{"spokenText":"pear","modelPath":"models/pear.bin"}""", "cbNone")
        assertEquals(1401, awaitAnswer("cbNone")["data"].asJsonObject["errorCode"].asInt)
    }

    /** Job 28: playVideo plays a file of the course directory on the game's own player. */
    @Test
    fun playVideoPlaysACourseFileOnTheGamesPlayer() {
        val game = startGame("study", "{}")
        val video = File(PathManager.getPathInfo().getCourseDirPath(), "intro.mp4").apply { writeBytes(ByteArray(64)) }

        JsBridgeDispatcher.dispatch(TAG, "playVideo", """{"fileName":"intro.mp4"}""", "cbVideo")
        shadowOf(Looper.getMainLooper()).idle()
        // The game puts its video view first in its frame, under the game view.
        val frame = game.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val view = frame.getChildAt(0) as LingoVideoView
        assertEquals(video.absolutePath, view.player!!.currentUri!!.path)

        // A file the player cannot read is answered as a failed preparation.
        val broken = File(video.parent, "broken.mp4").absolutePath
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), IllegalArgumentException(broken))
        JsBridgeDispatcher.dispatch(TAG, "playVideo", """{"fileName":"broken.mp4"}""", "cbBroken")
        assertEquals(1203, awaitAnswer("cbBroken")["data"].asJsonObject["errorCode"].asInt)
    }

    /** Job 27: the game's search paths and its patch directory come from its own directories. */
    @Test
    fun switchGameAndPatchInfoConfigAnswerFromTheGamesDirectories() {
        val game = startGame("study", "{}")
        val root = File(game.filesDir, "game")

        call("switchGame", """{"name":"phonics"}""")
        assertEquals(
            listOf("patch/phonics", "course", "theme", "user_data").map { File(root, it).absolutePath },
            ShadowLingoCocos2dxHelper.searchPaths
        )

        val manifest = """{"version":"1.0.0"}"""
        val params = JsonObject().apply {
            addProperty("gameName", "phonics")
            addProperty("autoCreatePath", true)
            addProperty("defaultProjectManifestJson", manifest)
        }
        JsBridgeDispatcher.dispatch(TAG, "patchInfoConfig", params.toString(), "cbPatch")
        val patch = awaitAnswer("cbPatch")["data"].asJsonObject["path"].asString
        assertEquals(File(root, "patch/phonics").absolutePath, patch)
        assertEquals(manifest, File(patch, "project.manifest").readText())

        // A patch directory that is not there and is not to be made.
        JsBridgeDispatcher.dispatch(TAG, "patchInfoConfig",
            """{"gameName":"missing","autoCreatePath":false,"defaultProjectManifestJson":"{}"}""", "cbBad")
        assertEquals(4000, awaitAnswer("cbBad")["data"].asJsonObject["errorCode"].asInt)
    }

    /** Job 29: on an Honor device with Android 11 the game opens once, through StartGameActivity. */
    @Test
    fun onHonorAndroid11TheGameOpensOnce() {
        ShadowBuild.setBrand("HONOR")
        ShadowBuild.setVersionRelease("11")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()

        GameActivity.launch(host, "study", """{"lessonId":"l-2"}""")
        // The storage notice; its button asks for the permission.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.negative_tv).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(host).nextStartedActivity
        assertEquals(StartGameActivity::class.java.name, start.component!!.className)

        val screen = Robolectric.buildActivity(StartGameActivity::class.java, start).setup().get()
        val game = shadowOf(screen).nextStartedActivity
        assertEquals(GameActivity::class.java.name, game.component!!.className)
        assertEquals("study", game.getStringExtra(GameActivity.TARGET_PAGE))
        assertEquals("""{"lessonId":"l-2"}""", game.getStringExtra(GameActivity.LAUNCH_PARAMS))
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    private companion object {
        const val TAG = "cocos_bridge_tag"
    }
}
