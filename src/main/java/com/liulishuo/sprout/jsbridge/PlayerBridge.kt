/*
 * Lets JavaScript drive video playback, where each call names a player by a string id. The bridge
 * keeps one LingoVideoPlayer per id in players and, separately, one EventCallback per id in
 * callbackMap. create only hands out a fresh id. play builds or rebuilds the player for that id,
 * attaches a listener that turns ExoPlayer state changes into numbered callback events, and, when
 * a view config is given, places a tagged video view on overlayView. Player and view operations
 * are posted to the main looper through runOnMain, while setEventCallback and the query methods
 * run directly on the calling thread.
 */
package com.liulishuo.sprout.jsbridge

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerLocal
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.lingoplayer.LingoVideoPlayer
import com.liulishuo.lingoplayer.utils.UriUtil
import com.liulishuo.lingoplayer.view.LingoVideoView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.SproutLog
import java.util.UUID

class PlayerBridge(
    val overlayView: ViewGroup,
    val searchPath: (url: String) -> String?
) : BaseSproutJsBridge() {
    companion object {
        private const val TAG = "PlayerBridge"
    }

    /**
     * Keyed by playerId. Entries are added in play and removed in release and releaseAll, all
     * inside main-thread blocks, but the query methods read this map from whatever thread calls
     * them.
     */
    private val players = mutableMapOf<String, LingoVideoPlayer>()
    /**
     * Written directly by setEventCallback without posting. The listener looks the callback up at
     * event time, so a callback registered before or after play is picked up.
     */
    private val callbackMap = mutableMapOf<String, EventCallback>()
    /**
     * Handler bound to the main looper, used only by runOnMain.
     */
    private val handler = Handler(Looper.getMainLooper())

    @JsMethod("PlayerBridge_stopAll")
    fun stopAll() {
        runOnMain {
            SproutLog.i(TAG, "stopAll")
            players.forEach {
                it.value.stop()
            }
        }
    }

    @JsMethod("PlayerBridge_releaseAll")
    fun releaseAll() {
        runOnMain {
            SproutLog.i(TAG, "releaseAll")
            players.forEach {
                it.value.release()
            }
            // Drops callbacks only for ids that currently have a player, so a callback registered
            // for an id that never played stays in the map.
            callbackMap.keys.removeAll(players.keys)
            players.clear()
            // Clears every child of overlayView, not only the views this bridge tagged.
            overlayView.removeAllViews()
        }
    }

    @JsMethod("PlayerBridge_pauseAll")
    fun pauseAll() {
        runOnMain {
            SproutLog.i(TAG, "pauseAll")
            players.forEach {
                it.value.pause()
            }
        }
    }

    @JsMethod("PlayerBridge_resumeAll")
    fun resumeAll() {
        runOnMain {
            SproutLog.i(TAG, "resumeAll")
            players.forEach {
                it.value.start()
            }
        }
    }

    /**
     * Only generates a random id. No player exists for it until play is called with that id.
     */
    @JsMethod("PlayerBridge_create")
    fun create(): String {
        return UUID.randomUUID().toString()
    }

    @JsMethod("PlayerBridge_play")
    fun play(playerParams: PlayParams) {
        runOnMain {
            // Playing an id again releases its old player before the map entry is overwritten, so
            // each id holds at most one player.
            players[playerParams.playerId]?.release()
            val player = LingoVideoPlayer(overlayView.context)
            players[playerParams.playerId] = player
            player.addListener(object : Player.EventListener {
                // These flags belong to this listener, so they start fresh on every play call.
                var readySeen = false
                var finished = false
                var errored = false
                var isPlaying = false
                // Looked up on every access, so a callback replaced later through setEventCallback
                // takes effect for events that are still to come.
                private val eventCallback: IVideoPlayerLocal.EventCallback?
                    get() {
                        return callbackMap[playerParams.playerId]
                    }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    // Once an error has been reported, later state changes are ignored for this
                    // player.
                    if (errored) return
                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            // onStop fires only if READY was reached earlier, so the initial IDLE
                            // state emits nothing.
                            if (readySeen) {
                                eventCallback?.onStop()
                            }
                        }
                        Player.STATE_READY -> {
                            readySeen = true
                            // finished is never cleared in this listener, so after the first end
                            // no READY transition emits onPause or onStart.
                            if (finished) {
                                return
                            }
                            // READY with playWhenReady false reports a pause. For example,
                            // autoplay false yields a single onPause once the media is ready.
                            if (!playWhenReady) {
                                eventCallback?.onPause()
                                return
                            }
                            SproutLog.i(
                                TAG,
                                "STATE_READY ${playerParams.playerId}"
                            )
                            // Sends loading false (type 0, value false) and then start (type 1),
                            // in that order.
                            eventCallback?.onPlayingChanged(false)
                            eventCallback?.onStart()
                        }
                        Player.STATE_BUFFERING -> {
                            // Reports loading true only while the player still reports isPlaying
                            // during buffering.
                            if (player.isPlaying) {
                                eventCallback?.onPlayingChanged(true)
                            }
                        }
                        Player.STATE_ENDED -> {
                            // Guards against emitting onFinish more than once per play call.
                            if (finished.not()) {
                                eventCallback?.onFinish()
                                isPlaying = false
                                finished = true
                                SproutLog.i(
                                    TAG,
                                    "onFinish ${playerParams.playerId}"
                                )
                            }
                        }
                    }
                }

                override fun onLoadingChanged(isLoading: Boolean) {
                    if (errored) return
                    SproutLog.i(
                        TAG,
                        "onLoadingChanged $isLoading ${playerParams.playerId}"
                    )
                    // Only the end of loading is forwarded, as loading false. The start of loading
                    // is not sent.
                    if (isLoading.not()) {
                        eventCallback?.onPlayingChanged(isLoading)
                    }
                }

                override fun onPlayerError(error: ExoPlaybackException) {
                    SproutLog.e(TAG, "onPlayerError", error)
                    // Every error is logged, but only the first one is reported.
                    if (errored) return

                    errored = true
                    isPlaying = false
                    // The message carries only the numeric ExoPlaybackException type, as text.
                    eventCallback?.onError(IllegalStateException("${error?.type}"))
                }

                override fun onSeekProcessed() {
                    if (errored) return
                    SproutLog.i(
                        TAG,
                        "onSeekProcessed ${playerParams.playerId}"
                    )
                    // After a seek completes, reports loading true (type 0, value true).
                    eventCallback?.onPlayingChanged(true)
                }
            })
            // A loop value of true repeats the single item indefinitely.
            player.player.repeatMode = if (playerParams.loop) {
                Player.REPEAT_MODE_ONE
            } else {
                Player.REPEAT_MODE_OFF
            }
            player.setOptionEnabled(true)
            player.play(UriUtil.parse(playerParams.path), playerParams.autoplay, playerParams.position)
            val playerViewConfig = playerParams.playerViewConfig
            // Without a view config the player runs with no view attached to overlayView.
            if (playerViewConfig != null) {
                // Removes any earlier view carrying this id's tag, so each id has at most one view
                // on the overlay.
                overlayView.findViewWithTag<View>(playerParams.playerId)?.let {
                    overlayView.removeView(it)
                }
                // Inflated without attaching to the parent, then added below with the explicit
                // width and height from the config.
                val videoView = (LayoutInflater.from(overlayView.context)
                    .inflate(
                        R.layout.view_web_video,
                        overlayView,
                        false
                    ) as LingoVideoView).apply {
                    resizeMode = 0
                }
                overlayView.addView(
                    videoView,
                    ViewGroup.LayoutParams(playerViewConfig.width, playerViewConfig.height)
                )
                videoView.useController = playerViewConfig.showControl
                videoView.tag = playerParams.playerId
                videoView.x = playerViewConfig.x.toFloat()
                videoView.y = playerViewConfig.y.toFloat()
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                // That ends this block before the resize mode, poster and player are applied to
                // the view.
                videoView.setBackgroundColor(Color.parseColor(playerViewConfig.backgroundColor))
                // resize modes: 0 fit, 1 fixed width, 2 fixed height, 3 fill, 4 zoom
                videoView.resizeMode = when (playerViewConfig.scaleMode) {
                    "fixedWidth" -> 1
                    "fixedHeight" -> 2
                    "zoom" -> 4
                    "fill" -> 3
                    else -> 0 // 默认为 fit
                }
                // The poster is shown in the shutter image. Without a poster the image is cleared,
                // so nothing left over from an earlier image shows.
                if (playerViewConfig.poster != null) {
                    Glide.with(videoView.findViewById<ImageView>(R.id.exo_shutter))
                        .load(playerViewConfig.poster)
                        .into(videoView.findViewById<ImageView>(R.id.exo_shutter))
                } else {
                    videoView.findViewById<ImageView>(R.id.exo_shutter).setImageBitmap(null)
                }
                // The player is attached last, after size, position and appearance are set.
                videoView.player = player
            }
        }
    }

    @JsMethod("PlayerBridge_setEventCallback")
    fun setEventCallback(playerParams: PlayerParams, callback: Callback) {
        SproutLog.i(
            TAG,
            "setEventCallback $playerParams"
        )
        val playerId = playerParams.playerId

        // Replaces any earlier callback for this id. This runs immediately rather than on the main
        // looper.
        callbackMap[playerId] = EventCallback().apply {
            this.callback = callback
        }
    }

    @JsMethod("PlayerBridge_stop")
    fun stop(playerParams: PlayerParams) {
        SproutLog.i(TAG, "stop $playerParams")
        runOnMain {
            players[playerParams.playerId]?.stop()
        }
    }

    @JsMethod("PlayerBridge_release")
    fun release(playerParams: PlayerParams) {
        SproutLog.i(TAG, "release $playerParams")
        runOnMain {
            players[playerParams.playerId]?.release()
            // Removes the player, callback and tagged view together, so the id leaves no state
            // behind.
            players.remove(playerParams.playerId)
            callbackMap.remove(playerParams.playerId)
            overlayView.findViewWithTag<View>(playerParams.playerId)?.let {
                overlayView.removeView(it)
            }
        }
    }

    @JsMethod("PlayerBridge_pause")
    fun pause(playerParams: PlayerParams) {
        SproutLog.i(TAG, "pause $playerParams")
        runOnMain {
            players[playerParams.playerId]?.pause()
        }
    }

    @JsMethod("PlayerBridge_resume")
    fun resume(playerParams: PlayerParams) {
        SproutLog.i(TAG, "resume $playerParams")
        runOnMain {
            players[playerParams.playerId]?.start()
        }
    }

    @JsMethod("PlayerBridge_isPlaying")
    fun isPlaying(playerParams: PlayerParams): Boolean {
        // Reads the map on the calling thread. An unknown id returns false.
        return players[playerParams.playerId]?.isPlaying() ?: false
    }

    @JsMethod("PlayerBridge_getDuration")
    fun getDuration(playerParams: PlayerParams): Int {
        // Returns -1 when the id has no player. The Long duration is narrowed with toInt.
        return players[playerParams.playerId]?.duration?.toInt() ?: -1
    }

    @JsMethod("PlayerBridge_getCurrentTime")
    fun getCurrentTime(playerParams: PlayerParams): Int {
        return players[playerParams.playerId]?.currentPosition?.toInt() ?: -1
    }

    /**
     * Always posts, even when already on the main thread, so posted blocks run in call order after
     * the bridge method returns.
     */
    private fun runOnMain(block: () -> Unit) {
        handler.post {
            block()
        }
    }

    /**
     * Encodes each event as a JSON object with a numeric type: 0 loading (with a boolean value), 1
     * start, 2 pause, 3 finish, 4 stop, 5 error (with the message). Every event, including errors,
     * is delivered through callback.success.
     */
    private class EventCallback : IVideoPlayerLocal.EventCallback {
        enum class State {
            IDLE,
            LOADING,
            PLAYING,
            PAUSE,
            FINISH,
            ERROR
        }

        var callback: Callback? = null
        /**
         * Records the last event reported for this id.
         */
        var state = State.IDLE

        override fun onPlayingChanged(isLoading: Boolean) {
            // isLoading true maps to LOADING, and false maps to PLAYING.
            state = if (isLoading) {
                State.LOADING
            } else {
                State.PLAYING
            }
            callback?.success(JsonObject().apply {
                addProperty("type", 0)
                addProperty("value", isLoading)
            })
        }

        override fun onStart() {
            state = State.PLAYING
            callback?.success(JsonObject().apply { addProperty("type", 1) })
        }

        override fun onPause() {
            state = State.PAUSE
            callback?.success(JsonObject().apply { addProperty("type", 2) })
        }

        override fun onFinish() {
            state = State.FINISH
            SproutLog.i(TAG, "onFinish")
            callback?.success(JsonObject().apply { addProperty("type", 3) })
        }

        override fun onStop() {
            state = State.IDLE
            callback?.success(JsonObject().apply { addProperty("type", 4) })
        }

        override fun onError(exception: Exception) {
            state = State.ERROR
            SproutLog.e(TAG, "onError", exception)
            callback?.success(JsonObject().apply {
                addProperty("type", 5)
                addProperty("value", exception.message)
            })
        }
    }
}
