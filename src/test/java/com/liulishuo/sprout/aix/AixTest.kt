/*
 * Drives the AIX bridges a lesson page talks to under Robolectric and checks what they answer.
 * Page calls go in through JsBridgeDispatcher under one tag, and a bridge's replies reach a
 * JsEvaluator that appends them to a shared list, so each test attaches its bridge before
 * dispatching and detaches it in finally. The backend server is pointed at before each test and
 * stopped after it, and the shared token is filled by a sign-in only where a request needs a user.
 * Work the bridges post to the main looper runs only when a test idles that looper.
 */
package com.liulishuo.sprout.aix

import android.os.Looper
import backend.BackendServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.liulishuo.lingococos2dx.aix.bridge.AixFactory
import com.liulishuo.lingococos2dx.aix.bridge.IScorerRecorder
import com.liulishuo.lingococos2dx.aix.bridge.ScorerRecorderBridge
import com.liulishuo.lingococos2dx.jsbridge.JsBridgeDispatcher
import com.liulishuo.lingococos2dx.jsbridge.JsEvaluator
import com.liulishuo.sprout.TokenAuth
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.aix.local.LocalAixFactory
import com.liulishuo.sprout.aix.zego.ZegoManager
import com.liulishuo.sprout.game.PathManager
import com.liulishuo.sprout.idleUntil
import com.liulishuo.sprout.instrument.RecordUploadManager
import com.liulishuo.sprout.jsbridge.AppConfigInfo
import com.liulishuo.sprout.jsbridge.AppConfigJsBridge
import com.liulishuo.sprout.jsbridge.AudioPlayerBridge
import com.liulishuo.sprout.loadTheAppConfig
import com.liulishuo.sprout.pointTheAppAtIt
import com.liulishuo.sprout.signIn
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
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
 * The AIX pieces a Cocos lesson reaches: the environment the game asks for by `initAixEnvironment`,
 * the scorer the native side creates through [ScorerRecorderBridge] (from the factories the
 * application installs at start), and the upload of a scored recording to the backend.
 */
@RunWith(RobolectricTestRunner::class)
class AixTest {

    /**
     * Fresh per test: setUp points the app at it and tearDown stops it.
     */
    private val server = BackendServer()
    /**
     * Handed to pointTheAppAtIt; the upload test later fills its value from a sign-in.
     */
    private val token = TokenAuth()
    /**
     * Collects every script a bridge evaluates; a copy-on-write list lets evaluate append while
     * the test thread reads it.
     */
    private val evaluated = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        server.pointTheAppAtIt(token)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun initAixEnvironmentInstallsTheLocalChannelAndRejectsUnknownOnes() {
        // Attached as the web bridge manager attaches it.
        val bridge = AppConfigJsBridge(AppConfigInfo()).attach(object : JsEvaluator {
            override fun evaluate(js: String) {
                evaluated += js
            }
        }, TAG)
        try {
            // The fourth argument is the callback name, so the reply is expected as a script
            // starting with "cb1(".
            JsBridgeDispatcher.dispatch(TAG, "initAixEnvironment", """{"aixSdk":"local"}""", "cb1")
            // The reply is checked only after the main looper has run what was posted to it.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(AixFactory.getFactory() is LocalAixFactory)
            // single() also asserts that exactly one script was evaluated; the script itself is
            // the failure message.
            assertTrue(evaluated.single(), evaluated.single().startsWith("cb1(") && evaluated.single().contains("success"))

            // An unknown channel name is checked without idling the looper, so its reply must
            // already be evaluated when dispatch returns.
            JsBridgeDispatcher.dispatch(TAG, "initAixEnvironment", """{"aixSdk":"agora"}""", "cb2")
            assertEquals(2, evaluated.size)
            // The quoted key is matched here, so a failure reply may still mention the word
            // success in its text.
            assertTrue(evaluated[1], evaluated[1].startsWith("cb2(") && !evaluated[1].contains("\"success\""))
        } finally {
            bridge.detach()
        }
    }

    @Test
    fun initAixEnvironmentZego2StartsTheZegoEngineWithTheConfiguredAppId() {
        // Loads the app config before the bridge asks for zego2, since the engine start reads its
        // id and sign from there.
        server.loadTheAppConfig()
        val bridge = AppConfigJsBridge(AppConfigInfo()).attach(object : JsEvaluator {
            override fun evaluate(js: String) {
                evaluated += js
            }
        }, TAG)
        try {
            JsBridgeDispatcher.dispatch(TAG, "initAixEnvironment", """{"aixSdk":"zego2"}""", "cb1")
            // Waits for the reply instead of a single idle, because the zego2 start answers later.
            idleUntil("the answer to initAixEnvironment") { evaluated.isNotEmpty() }
            assertTrue(evaluated.single(), evaluated.single().startsWith("cb1(") && evaluated.single().contains("success"))
            // The engine signed in with the config's id and sign (it throws when not initialised).
            ZegoManager.liveRoom()
        } finally {
            bridge.detach()
        }
    }

    @Test
    fun theAudioPlayerBridgeAnswersItsQueriesFromTheBridgeThread() {
        val app = RuntimeEnvironment.getApplication()
        // Three seconds of 8 kHz 16-bit mono silence.
        val data = 3 * 8000 * 2
        // A 44-byte canonical WAV header in little-endian order, followed by zeroed sample bytes.
        val wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus 48000
            // data bytes.
            put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            // fmt chunk: size 16, PCM, mono, 8000 Hz, byte rate 16000 (8000 × 2), block align 2,
            // 16 bits, so 48000 / 16000 gives the 3 s duration checked below.
            put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            put("data".toByteArray()).putInt(data)
        }.array()
        val audio = File(app.cacheDir, "silence.wav").apply { writeBytes(wav) }
        // Replies are ignored here; the queries are answered by syncDispatch's return value.
        val bridge = AudioPlayerBridge { null }.attach(object : JsEvaluator {
            override fun evaluate(js: String) {}
        }, TAG)
        // The page's calls come on the bridge's own thread, not on the player's.
        fun fromBridgeThread(method: String, params: String): String {
            var answer = ""
            // join makes the write to answer visible to this thread before it is returned.
            Thread { answer = JsBridgeDispatcher.syncDispatch(TAG, method, params) }.apply { start(); join() }
            return answer
        }
        try {
            // The play reply is a JSON string holding the new audio id, hence parsing it with
            // asString.
            val id = JsonParser.parseString(fromBridgeThread("AudioPlayerBridge_play", """{"path":"${audio.absolutePath}","loop":false}""")).asString
            val params = """{"audioId":"$id"}"""
            // One minute of wall time before the wait fails.
            val end = System.currentTimeMillis() + 60_000
            while (fromBridgeThread("AudioPlayerBridge_isPlaying", params) != "true") {
                assertTrue("timed out waiting for playback", System.currentTimeMillis() < end)
                // Both turns the main looper and sleeps in real time, so posted work and the
                // player's own threads can move on between polls.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(10)
            }
            // The duration is reported in whole seconds, matching the 3 s of samples written
            // above.
            assertEquals("3", fromBridgeThread("AudioPlayerBridge_getDuration", params))
            val time = fromBridgeThread("AudioPlayerBridge_getCurrentTime", params)
            // Playback may have just begun, so any second within the clip is accepted.
            assertTrue(time, time.toInt() in 0..3)
        } finally {
            bridge.detach()
        }
    }

    @Test
    fun theNativeScorerReportsAMissingModelAsAnError() {
        // The game screen sets up its paths before the native side creates a scorer.
        PathManager.setup(RuntimeEnvironment.getApplication())
        // Created only after PathManager.setup above, as the native side does.
        val bridge = ScorerRecorderBridge.create()
        val errors = mutableListOf<Pair<Int, String>>()
        bridge.setListener(object : IScorerRecorder.RecorderCallback {
            override fun onPartialResult(output: String) {}
            override fun onStopped() {}
            override fun onFinalResult(result: String) {}
            override fun onError(errCode: Int, msg: String) {
                errors += errCode to msg
            }
        })
        // The input type crosses as the enum's ordinal.
        bridge.setInputTypeNative(IScorerRecorder.InputType.MIC.ordinal)
        // The model file named here does not exist, which is the failure under test.
        bridge.start("no-such-model.bin", """{"type":"readaloud","refText":"apple"}""", "{}")

        // Checked right after start with no idling, so the error must be delivered during start;
        // single() also requires exactly one.
        assertEquals(1500, errors.single().first)
    }

    @Test
    fun aScoredRecordingIsUploadedWithItsMeta() {
        token.value = server.signIn("13800000003")
        // The upload reads the signed-in user from UserManager, so the token and the user are both
        // stored there.
        UserManager.setToken(token.value!!)
        UserManager.saveUser(User("u-3", "13800000003", token.value, null, null))
        val app = RuntimeEnvironment.getApplication()
        // 64 bytes with the values 0 to 63; their content is not checked.
        val audio = File(app.cacheDir, "take.mp3").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val meta = JsonObject().apply { addProperty("resourceId", "r-7") }
        val report = JsonParser.parseString("""{"overall":87}""").asJsonObject

        RecordUploadManager.uploadRecording(app, audio.absolutePath, meta, report, 2.5f, "apple")

        // The upload is asynchronous; this waits until the server has logged an audioMeta request.
        idleUntil("the audio meta") { server.received("audioMeta").isNotEmpty() }
        // The meta goes out encoded; its text fields stay readable in the bytes.
        val sent = String((server.received("audioMeta").single() as Pair<*, *>).second as ByteArray, Charsets.ISO_8859_1)
        assertTrue(sent, sent.contains("apple") && sent.contains("r-7"))
    }

    private companion object {
        /**
         * The same tag is used to attach each bridge and to dispatch to it.
         */
        const val TAG = "web_bridge_tag"
    }
}
