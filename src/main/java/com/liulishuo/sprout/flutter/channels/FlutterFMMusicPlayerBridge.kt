/*
 * Exposes a shared music player to Flutter under a named bridge channel: Flutter calls the
 * annotated methods by name, and player events go back to Flutter through invokeMethod. play_list
 * must be called first, because it initializes the manager, creates the player, attaches both
 * listeners and the notification, then starts the list. Every other method reaches the player
 * through getConnectedPlayer with a null-safe call, so with no connected player they do nothing or
 * answer false or 0. Times cross the bridge in whole seconds, while the player works in
 * milliseconds.
 */
package com.liulishuo.sprout.flutter.channels

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.idlefish.flutterboost.FlutterBoost
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerLocal
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.aix.binding.IVideoListPlayer
import com.liulishuo.sprout.music_player.IMusicPlayer
import com.liulishuo.sprout.music_player.MusicPlayerManager
import java.io.Serializable

@FlutterBridge(name = "com.liulishuo.sprout.music_player_bridge")
class FlutterFMMusicPlayerBridge : BaseFlutterBridge() {
    data class PlayDataPayLoad(
      val img: String,
      val title: String,
      val subTitle: String,
      val songId: String,
      val albumId: String
    ) : Serializable

    /**
     * Forwards playback events to Flutter by event name; onStart is reported as onPlaying, and the
     * loading flag and error message are sent as JSON strings under the keys isLoading and msg.
     */
    private val playerListener = object : IVideoPlayerLocal.EventCallback {
        override fun onPlayingChanged(isLoading: Boolean) {
            invokeMethod("onLoading", JsonObject().apply { addProperty("isLoading", isLoading) }.toString())
        }

        override fun onStart() {
            invokeMethod("onPlaying")
        }

        override fun onPause() {
            invokeMethod("onPause")
        }

        override fun onFinish() {
            invokeMethod("onFinish")
        }

        override fun onStop() {
            invokeMethod("onStop")
        }

        override fun onError(e: Exception) {
            invokeMethod("onError", JsonObject().apply { addProperty("msg", e.message) }.toString())
        }
    }

    /**
     * Flutter receives the ending session before the starting one, each as Gson JSON of the play
     * data; a null side sends nothing.
     */
    private val playerChangeListener = object : IVideoListPlayer.PlayChangeCallback {
        override fun onPlayDataChanged(old: IVideoListPlayer.PlayData?, new: IVideoListPlayer.PlayData?) {
            old?.let { invokeMethod("onPlaySessionFinish", Gson().toJson(it)) }
            new?.let { invokeMethod("onPlaySessionStart", Gson().toJson(it)) }
        }
    }

    /**
     * startIndex is the position in list where playback begins.
     */
    data class PlayListP(val list: List<IVideoListPlayer.PlayData>, val startIndex: Int)

    @FlutterMethod(name = "play_list")
    fun playList(params: PlayListP, callback: FlutterMethodCallback) {
        MusicPlayerManager.init()
        /**
         * All setup runs inside the creation callback, so Flutter's call completes only after the
         * player exists and playList has been issued.
         */
        MusicPlayerManager.createPlayer { it: IMusicPlayer ->
            it.setListener(playerListener)
            it.addPlayChangeCallback(playerChangeListener)
            // The notification is prepared with the current activity before its creator is
            // registered under the notification id.
            FMMusicNotification.prepareNotification(FlutterBoost.instance().currentActivity())
            it.addNotificationCreator(FMMusicNotification.getNotificationId()) {
                FMMusicNotification
            }
            it.playList(params.list, params.startIndex)
            callback.onSuccess("")
        }
    }

    @FlutterMethod(name = "get_current_play_data")
    fun getCurrentPlayTag(): IVideoListPlayer.PlayData? = MusicPlayerManager.getConnectedPlayer()?.getCurrentPlayData()

    data class SetLoopModeP(
      val loopMode: Int
    ) : SPKeepable

    @FlutterMethod(name = "set_loop_mode")
    fun setLoopMode(loopMode: SetLoopModeP) {
        // loopMode is used as an ordinal of PlayMode, so Flutter must send a value from 0 to the
        // number of modes minus 1; any other value throws.
        MusicPlayerManager.getConnectedPlayer()?.setPlayMode(IVideoListPlayer.PlayMode.values()[loopMode.loopMode])
    }

    data class BooleanResult(val success: Boolean) : SPKeepable

    @FlutterMethod(name = "play_next")
    fun playNext(): BooleanResult = BooleanResult(MusicPlayerManager.getConnectedPlayer()?.playNext() ?: false)

    @FlutterMethod(name = "play_previous")
    fun playPrevious(): BooleanResult = BooleanResult(MusicPlayerManager.getConnectedPlayer()?.playPrevious() ?: false)


    data class PlayListByTagP(val tag: String) : SPKeepable

    /**
     * Only reports whether the connected player contains the tag as a URL; no playback is started
     * here.
     */
    @FlutterMethod(name = "play_list_by_tag")
    fun playListByTag(params: PlayListByTagP): BooleanResult =
      BooleanResult(MusicPlayerManager.getConnectedPlayer()?.containsUrl(params.tag) ?: false)

    data class CanResult(val can: Boolean) : SPKeepable

    @FlutterMethod(name = "can_next")
    fun canNext(): CanResult =
      CanResult(MusicPlayerManager.getConnectedPlayer()?.hasNext() ?: false)

    @FlutterMethod(name = "can_previous")
    fun canPrevious(): CanResult =
      CanResult(MusicPlayerManager.getConnectedPlayer()?.hasPrevious() ?: false)

    @FlutterMethod(name = "pause")
    fun pause() {
        MusicPlayerManager.getConnectedPlayer()?.pause()
    }

    @FlutterMethod(name = "resume")
    fun resume() {
        MusicPlayerManager.getConnectedPlayer()?.resume()
    }

    @FlutterMethod(name = "play")
    fun play() {
        MusicPlayerManager.getConnectedPlayer()?.play()
    }

    @FlutterMethod(name = "stop")
    fun stop() {
        // Both listeners are detached before the player is stopped; play_list attaches them again
        // on the next player it creates.
        MusicPlayerManager.getConnectedPlayer()?.removeListener(playerListener)
        MusicPlayerManager.getConnectedPlayer()?.removePlayChangeCallback(playerChangeListener)
        MusicPlayerManager.getConnectedPlayer()?.stop()
    }

    data class SeekToP(val time: Int) : SPKeepable

    // Flutter sends seconds, the player expects milliseconds
    @FlutterMethod(name = "seek_to")
    fun seekTo(time: SeekToP) {
        // For example, 90 seconds becomes 90000f.
        MusicPlayerManager.getConnectedPlayer()?.seekTo(time.time.toFloat() * 1000, true)
    }

    data class TimeResult(val time: Int) : SPKeepable

    @FlutterMethod(name = "current_time")
    fun currentTime(): TimeResult =
      TimeResult((MusicPlayerManager.getConnectedPlayer()?.currentTime() ?: 0) / 1000)

    @FlutterMethod(name = "duration")
    fun duration(): TimeResult = TimeResult((MusicPlayerManager.getConnectedPlayer()?.duration() ?: 0) / 1000)

    data class IsPlayingResult(val isPlaying: Boolean) : SPKeepable

    @FlutterMethod(name = "is_playing")
    fun isPlaying(): IsPlayingResult =
      IsPlayingResult(MusicPlayerManager.getConnectedPlayer()?.isPlaying() ?: false)
}
