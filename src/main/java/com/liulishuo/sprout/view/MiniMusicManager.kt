/*
 * Runs a single floating mini player for a song started from an NFC scan, shown as a square view
 * pinned to the bottom-end of whichever activity is currently resumed. callPlayNfc creates the
 * player and shows the view. Player events and the view's buttons then feed a small state machine
 * held in playerState. Two delayed main-thread timers walk a paused song from WaitingClose to
 * Pause and then to a full teardown in removeMessage. The boolean fields are shared by all
 * callbacks and must be reset on each new play.
 */
package com.liulishuo.sprout.view

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.core.os.HandlerCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerLocal
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.aix.binding.IVideoListPlayer
import com.liulishuo.sprout.music_player.MusicPlayerManager
import com.liulishuo.sprout.nfc.LingoKidsDDSong
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import java.util.UUID

@SuppressLint("StaticFieldLeak")
object MiniMusicManager {
    private const val TAG = "MiniMusicManager"

    /**
     * Delay before a song in Pause is torn down by removeMessage.
     */
    private const val pauseDelayMs = 25000L
    /**
     * Delay before WaitingClose turns into Pause, so a paused song is removed after 5000 + 25000 =
     * 30000 ms unless play resumes.
     */
    private const val closeDelayMs = 5000L

    /**
     * One flag for the single shared miniView, which can have only one parent at a time; it guards
     * against adding the view twice or removing it when it is absent.
     */
    private var miniPlayerAdded = false

    /**
     * Set only by onStart, so repeated onStart events are tracked once.
     */
    private var isPlaying = false
    /**
     * True from callPlayNfc until the first onStart, so that event is reported as a start rather
     * than a resume.
     */
    private var startPending = false
    /**
     * Set by callPlayNfc and cleared by removeMessage; addMiniPlayerView refuses to show the view
     * while it is false.
     */
    private var active = false

    /**
     * The activity last resumed through bindMiniPlayer, used by removeMessage to detach the view;
     * null between its pause and the next resume.
     */
    private var boundActivity: FragmentActivity? = null
    private var playerState = PlayerState.UnPlay
    /**
     * Fresh per scan and attached to every tracked event of that playback.
     */
    private var playUuid = ""
    private var songUuid = ""

    enum class PlayerState {
        UnPlay,
        Playing,
        WaitingClose,
        Pause
    }

    private val playerCallback = PlayerCallback()

    /**
     * Same-state calls return early, so they neither redraw nor restart a running timer. Every
     * real transition cancels both pending timers, then arms at most one. For example, Playing →
     * WaitingClose arms the 5 s timer, and a later Playing cancels it.
     */
    private fun setPlayerStateUpdateUi(newState: PlayerState) {
        val lastState = playerState

        if (lastState == newState) return

        playerState = newState
        SproutLog.i(TAG, "setPlayerStateUpdateUi old $lastState new $playerState")
        updateByUi(lastState, newState)

        handler.removeCallbacksAndMessages(cancelCloseMessage)
        handler.removeCallbacksAndMessages(removeMessage)

        if (newState == PlayerState.WaitingClose) {
            // The lambda itself is the token, which is what lets the removeCallbacksAndMessages
            // calls above find and cancel it.
            HandlerCompat.postDelayed(handler, { cancelCloseMessage() }, cancelCloseMessage, closeDelayMs)
        } else if (newState == PlayerState.Pause) {
            HandlerCompat.postDelayed(handler, { removeMessage() }, removeMessage, pauseDelayMs)
        }
    }

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Created on first use, which needs SproutApplication.context to be set by then.
     */
    private val miniView by lazy {
        MusicalNoteLayout(SproutApplication.context!!).apply {
            listener = MiniViewCallback()
        }
    }

    /**
     * Runs only while Playing, so a pause click in any other state does nothing.
     */
    private val pauseMessage = {
        if (playerState == PlayerState.Playing) {
            MusicPlayerManager.getConnectedPlayer()?.pause()
            setPlayerStateUpdateUi(PlayerState.WaitingClose)
            SproutLog.i(TAG, "pauseMessage do")
        }
    }

    private val cancelCloseMessage = {
        setPlayerStateUpdateUi(PlayerState.Pause)
        SproutLog.i(TAG, "cancelCloseMessage do")

    }

    /**
     * active is cleared first so that no resume can re-add the view during teardown. Any exception
     * is logged and swallowed, so callers continue.
     */
    private val removeMessage = {
        try {
            active = false
            MusicPlayerManager.getConnectedPlayer()?.stop()
            boundActivity?.removeMiniPlayerView()
            MusicPlayerManager.getConnectedPlayer()?.removeListener(playerCallback)
            MusicPlayerManager.destroy()
            SproutLog.i(TAG, "removeMessage do")
        } catch (e: Exception) {
            e.printStackTrace()
            SproutLog.e(TAG, "removeMessage error", e)
        }
    }

    private fun updateByUi(lastState: PlayerState, newState: PlayerState) {
        SproutLog.i(TAG, "updateByUi  newState $newState")
        miniView.updateState(lastState, newState)
    }

    /**
     * The view is sized 135 dp square, with 90 dp bottom and 20 dp right margins, inside the
     * activity's content FrameLayout.
     */
    private fun Activity.addMiniPlayerView() {
        // 沒在运行的不要添加
        if (!active) return
        if (miniPlayerAdded) return
        SproutLog.i(TAG, "addMiniPlayer")
        // Casts android.R.id.content to FrameLayout; the Gravity and margin params below rely on
        // that type.
        val view = window.decorView.rootView.findViewById<View>(android.R.id.content) as FrameLayout
        view.addView(miniView)
        val params = miniView.layoutParams as FrameLayout.LayoutParams
        params.width = com.liulishuo.sprout.utils.DensityUtil.dip2px(SproutApplication.instance, 135f)
        params.height = com.liulishuo.sprout.utils.DensityUtil.dip2px(SproutApplication.instance, 135f)
        params.gravity = Gravity.BOTTOM or Gravity.END
        params.bottomMargin = com.liulishuo.sprout.utils.DensityUtil.dip2px(SproutApplication.instance, 90f)
        params.rightMargin = com.liulishuo.sprout.utils.DensityUtil.dip2px(SproutApplication.instance, 20f)
        miniView.layoutParams = params
        miniPlayerAdded = true
    }

    private fun Activity.removeMiniPlayerView() {
        // 已经移除的不要移除
        if (!miniPlayerAdded) return
        SproutLog.i(TAG, "removeMiniPlayer")
        val view = window.decorView.rootView.findViewById<View>(android.R.id.content) as FrameLayout
        view.removeView(miniView)
        miniPlayerAdded = false
    }

    // bind到activity生命周期
    fun FragmentActivity.bindMiniPlayer() {
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() {
                SproutLog.i(TAG, "onResume bindMiniPlayer ${pauseMessage.hashCode()}")
                handler.removeCallbacksAndMessages(pauseMessage)
                this@bindMiniPlayer.addMiniPlayerView()
                boundActivity = this@bindMiniPlayer
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun onPause() {
                this@bindMiniPlayer.removeMiniPlayerView()
                boundActivity = null
            }
        })
    }


    /**
     * active is set before createPlayer so the addMiniPlayerView call inside the callback is not
     * refused.
     */
    fun callPlayNfc(data: LingoKidsDDSong, activity: Activity) {
        playUuid = UUID.randomUUID().toString()
        songUuid = data.uuid
        UmsHelper.trackAction(
            "scan_children_song",
            mapOf(
                "song_uuid" to data.uuid,
                "song_url" to data.url,
                "play_uuid" to playUuid,
                "timestamp" to System.currentTimeMillis().toString()
            )
        )


        SproutLog.i(TAG, "callPlayNfc LingoKidsDDSong $data,playUUID:$playUuid")
        active = true
        MusicNotificationDDS.prepareNotification(activity, data)
        // 初始化并播放
        MusicPlayerManager.init()
        // Everything in this block runs only once the player is handed back.
        MusicPlayerManager.createPlayer {
            // 显示notification
            it.addNotificationCreator(MusicNotificationDDS.getNotificationId()) {
                MusicNotificationDDS
            }

            it.setListener(playerCallback)

            // 添加view
            activity.addMiniPlayerView()

            // 播放相关逻辑
            isPlaying = false

            val list = listOf(
                IVideoListPlayer.PlayData(
                    data.url,
                    data.uuid,
                    MusicNotificationDDS.getNotificationId()
                )
            )
            // A one-item list played in SINGLE mode, tagged with the notification id so the
            // notification follows this song.
            it.playList(list)
            it.setPlayMode(IVideoListPlayer.PlayMode.SINGLE)
            // 这时候还没播放
            startPending = true

            miniView.setImageUrl(data.thumbUrl)
        }
    }

    /**
     * Does not change playerState itself.
     */
    fun pausePlayback() {
        MusicPlayerManager.getConnectedPlayer()?.pause()
    }

    /**
     * Posted without a token, so state transitions cannot cancel it, and the teardown runs on the
     * main thread whichever thread calls this.
     */
    fun postRemoveMessage() {
        handler.post { removeMessage() }
    }

    private class MiniViewCallback : MusicalNoteLayout.ViewListener {
        /**
         * The state is set right away; a later onStart that also reports Playing is dropped by the
         * same-state check.
         */
        override fun onPlayClick() {
            MusicPlayerManager.getConnectedPlayer()?.play()
            setPlayerStateUpdateUi(PlayerState.Playing)
        }

        override fun onPauseClick() {
            pauseMessage()
        }

        override fun onCloseClick() {
            // Teardown happens before the close is tracked; removeMessage swallows its errors, so
            // tracking still runs.
            removeMessage()
            SproutLog.i(TAG, "click_close; songUUID:$songUuid, playUUID:$playUuid")
            UmsHelper.trackAction(
                "children_song_player_action_click_close",
                mapOf(
                    "play_uuid" to playUuid,
                    "song_uuid" to songUuid,
                    "timestamp" to System.currentTimeMillis().toString()
                )
            )
        }
    }

    private class PlayerCallback : IVideoPlayerLocal.EventCallback {
        override fun onStart() {
            SproutLog.i(TAG, "player onPlaying; isPlaying:$isPlaying, playUUID:$playUuid")
            // A repeated onStart without an onPause, onStop, onFinish or onError between them is
            // ignored.
            if (isPlaying) return
            isPlaying = true
            setPlayerStateUpdateUi(PlayerState.Playing)
            if (startPending) {
                SproutLog.i(TAG, "player onPlaying; start")
                UmsHelper.trackAction(
                    "children_song_player_action_start",
                    mapOf(
                        "play_uuid" to playUuid,
                        "timestamp" to System.currentTimeMillis().toString()
                    )
                )
            } else {
                SproutLog.i(TAG, "player onPlaying; resume")
                UmsHelper.trackAction(
                    "children_song_play_action_resume",
                    mapOf(
                        "play_uuid" to playUuid,
                        "timestamp" to System.currentTimeMillis().toString()
                    )
                )
            }
            // Cleared after the first start, so later onStart events count as resumes.
            startPending = false
        }

        override fun onPause() {
            SproutLog.i(TAG, "player onPause,playUUID:$playUuid")
            isPlaying = false
            // Begins the WaitingClose → Pause → removal countdown.
            setPlayerStateUpdateUi(PlayerState.WaitingClose)
            UmsHelper.trackAction(
                "children_song_play_action_pause",
                mapOf(
                    "play_uuid" to playUuid,
                    "timestamp" to System.currentTimeMillis().toString()
                )
            )
        }

        override fun onFinish() {
            SproutLog.i(TAG, "player onFinish")
            // Leaves playerState and the view as they are; only the flag is reset.
            isPlaying = false
        }

        override fun onPlayingChanged(loading: Boolean) {
            SproutLog.i(TAG, "player onLoading")
        }

        override fun onStop() {
            SproutLog.i(TAG, "player onStop,playUUID:$playUuid")
            isPlaying = false
            // The UnPlay transition cancels any pending timer before teardown runs.
            setPlayerStateUpdateUi(PlayerState.UnPlay)
            removeMessage()
            UmsHelper.trackAction(
                "children_song_player_action_stop",
                mapOf(
                    "play_uuid" to playUuid,
                    "timestamp" to System.currentTimeMillis().toString()
                )
            )
        }

        override fun onError(t: Exception) {
            SproutLog.e(TAG, "player onError", t)
            // playerState is left unchanged here; the user sees a toast, and the player and view
            // are torn down.
            isPlaying = false
            ToastUtil.showShort(SproutApplication.instance, "播放失败")
            removeMessage()
        }
    }
}
