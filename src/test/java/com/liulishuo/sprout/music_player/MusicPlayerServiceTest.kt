package com.liulishuo.sprout.music_player

import android.content.ComponentName
import android.content.pm.PackageManager
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.idlefish.flutterboost.FlutterBoost
import com.liulishuo.sprout.nfc.NFCBean
import com.liulishuo.sprout.nfc.NFCManager
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The background music service as the app reaches it: a Flutter page's play list and an NFC song
 * card both bind [MusicPlayerService] through [MusicPlayerManager], play through its player and
 * keep the current play data there.
 */
@RunWith(RobolectricTestRunner::class)
class MusicPlayerServiceTest {

    private lateinit var host: FragmentActivity

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // The manager binds once per process; the host hands that binding the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicPlayerService::class.java), service.onBind(null)
        )
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Job 70: Flutter's play list plays in the service, which shows its notification. */
    @Test
    fun aFlutterPlayListPlaysInTheForegroundService() {
        var answered = false
        val engine = FlutterBoost.instance().engineProvider()
        val music = MethodChannel(engine.dartExecutor.dartSide, "com.liulishuo.sprout.music_player_bridge")
        music.invokeMethod(
            "play_list",
            """{"list":[{"url":"http://127.0.0.1:1/fm1.mp3","tag":"fm1","type":1},{"url":"http://127.0.0.1:1/fm2.mp3","tag":"fm2","type":1}],"startIndex":0}""",
            object : MethodChannel.Result {
                override fun success(result: Any?) { answered = true }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            }
        )
        idle()
        assertTrue(answered)
        assertEquals("fm1", MusicPlayerManager.getConnectedPlayer()!!.getCurrentPlayData()!!.tag)

        // Without looping, the second of two tracks has a previous one and no next one.
        val can = mutableListOf<Any?>()
        music.invokeMethod("set_loop_mode", """{"loopMode":0}""")
        music.invokeMethod("play_next", null)
        for (method in listOf("can_next", "can_previous")) {
            music.invokeMethod(method, null,
                object : MethodChannel.Result {
                    override fun success(result: Any?) { can += result }
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                    override fun notImplemented() {}
                })
        }
        idle()
        assertEquals(listOf<Any?>("""{"can":false}""", """{"can":true}"""), can)
    }

    /** What the Flutter song-card page asks of the common bridge for the screen in front. */
    private fun nfc(method: String) {
        val engine = FlutterBoost.instance().engineProvider()
        MethodChannel(engine.dartExecutor.dartSide, "com.liulishuo.sprout.common").invokeMethod(method, null)
        idle()
    }

    /** A tag holding [text] as an NDEF text record, answering a reader as a real tag does. */
    private fun tagWithText(text: String): Tag {
        val message = NdefMessage(NdefRecord.createTextRecord("en", text))
        val service = Proxy.newProxyInstance(INfcTag::class.java.classLoader, arrayOf(INfcTag::class.java)) { _, method, _ ->
            when (method.returnType) {
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                NdefMessage::class.java -> message
                else -> null
            }
        } as INfcTag
        val ndef = Bundle().apply {
            putParcelable(Ndef.EXTRA_NDEF_MSG, message)
            putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 256)
            putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY)
            putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
        }
        // Robolectric's connect() only keeps a flag, so the tag is marked connected as the
        // service's connect would.
        return Tag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.NDEF), arrayOf(ndef), 0, 0L, service)
            .apply { setConnectedTechnology(TagTechnology.NDEF) }
    }

    /**
     * Job 71: with NFC on for the screen, a song card's text record plays in the service and shows
     * the mini player on that screen; once NFC is off, cards are no longer heard.
     */
    @Test
    fun anNfcSongCardPlaysWithTheMiniPlayer() {
        val content = host.findViewById<FrameLayout>(android.R.id.content)
        val before = content.childCount
        shadowOf(host.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        nfc("enable_nfc")
        val reader = shadowOf(NfcAdapter.getDefaultAdapter(host))
        reader.dispatchTagDiscovered(tagWithText(
            """{"type":"sprout_lingokids_dds_song","url":"http://127.0.0.1:1/s1.mp3","thumbUrl":"","title":"Twinkle","uuid":"s1"}"""))
        idle()
        assertEquals("s1", MusicPlayerManager.getConnectedPlayer()!!.getCurrentPlayData()!!.tag)
        assertEquals(before + 1, content.childCount)

        nfc("disable_nfc")
        assertTrue(NFCManager.listenersByType[NFCBean.TextRecord::class.java].isNullOrEmpty())
    }

    private companion object {
        /** One service for the process, as the manager keeps one binding for the process. */
        val service: MusicPlayerService by lazy {
            Robolectric.buildService(MusicPlayerService::class.java).create().get()
        }
    }
}
