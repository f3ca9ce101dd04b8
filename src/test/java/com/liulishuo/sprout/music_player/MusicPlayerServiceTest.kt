package com.liulishuo.sprout.music_player

import android.content.ComponentName
import android.os.Looper
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.idlefish.flutterboost.FlutterBoost
import com.liulishuo.sprout.nfc.LingoKidsDDSong
import com.liulishuo.sprout.view.MiniMusicManager
import io.flutter.plugin.common.MethodChannel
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
        MethodChannel(engine.dartExecutor.dartSide, "com.liulishuo.sprout.music_player_bridge").invokeMethod(
            "play_list",
            """{"list":[{"url":"http://127.0.0.1:1/fm1.mp3","tag":"fm1","type":1}],"startIndex":0}""",
            object : MethodChannel.Result {
                override fun success(result: Any?) { answered = true }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            }
        )
        idle()
        assertTrue(answered)
        assertEquals("fm1", MusicPlayerManager.getConnectedPlayer()!!.getCurrentPlayData()!!.tag)
    }

    /** Job 71: an NFC song card plays in the service and shows the mini player on the screen. */
    @Test
    fun anNfcSongCardPlaysWithTheMiniPlayer() {
        val content = host.findViewById<FrameLayout>(android.R.id.content)
        val before = content.childCount
        MiniMusicManager.callPlayNfc(LingoKidsDDSong("song", "http://127.0.0.1:1/s1.mp3", "", "Twinkle", "s1"), host)
        idle()
        assertEquals("s1", MusicPlayerManager.getConnectedPlayer()!!.getCurrentPlayData()!!.tag)
        assertEquals(before + 1, content.childCount)
    }

    private companion object {
        /** One service for the process, as the manager keeps one binding for the process. */
        val service: MusicPlayerService by lazy {
            Robolectric.buildService(MusicPlayerService::class.java).create().get()
        }
    }
}
