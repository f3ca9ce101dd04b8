/*
 * Lets JavaScript play audio through native players, each identified by a random UUID string
 * returned from play. play creates and preloads a LingoVideoPlayerLocal, then stores it in players
 * and an EventCallback in eventCallbacks under the same id. Every other call looks the id up in
 * those maps and does nothing, or returns a default, when the id is unknown. The EventCallback
 * records the latest player state and forwards each event to the JS callback as a numbered type,
 * replaying the current state when JS registers late.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.aix.bridge.IVideoPlayerLocal
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.aix.binding.LingoVideoPlayerLocal
import com.liulishuo.sprout.utils.SproutLog
import java.util.UUID

/**
 * searchPath turns a relative path into a usable one, or returns null when it cannot, in which
 * case play gives back an empty id.
 */
class AudioPlayerBridge(val searchPath: (path: String) -> String?) : BaseSproutJsBridge() {

    /**
     * Both maps share the same UUID keys; play adds to both, and stop and stopAll remove from
     * both, so a callback entry exists only while its player does.
     */
    private val players = mutableMapOf<String, IVideoPlayerLocal>()
    private val eventCallbacks = mutableMapOf<String, EventCallback>()


    @JsMethod("AudioPlayerBridge_stopAll")
    fun stopAll() {
        SproutLog.i(
            TAG, "stopAll"
        )
        // Stops and then releases every player before both maps are cleared, so any id handed out
        // earlier becomes unknown to later calls.
        players.forEach { it.value.stop();it.value.release() }
        players.clear()
        eventCallbacks.clear()
    }

    @JsMethod("AudioPlayerBridge_pauseAll")
    fun pauseAll() {
        SproutLog.i(
            TAG, "pauseAll"
        )
        players.forEach { it.value.pause() }
    }

    @JsMethod("AudioPlayerBridge_resumeAll")
    fun resumeAll() {
        SproutLog.i(
            TAG, "resumeAll"
        )
        players.forEach { it.value.resume() }
    }

    @JsMethod("AudioPlayerBridge_play")
    fun play(audioData: AudioDataPlayP): String {
        // An unresolvable relative path returns the empty string instead of an id, and no player
        // is created.
        val path = audioData.path.resolvePath() ?: return ""
        SproutLog.i(
            TAG, "play $audioData ${path} ${players.size}"
        )
        val player = LingoVideoPlayerLocal(
            SproutApplication.instance,
            autoPlay = true
        )
        if (audioData.loop) {
            player.loop = true
        }
        player.preload(path, IVideoPlayerLocal.PreloadActionType.AUTO_PLAY)
        val uuid = UUID.randomUUID().toString()
        players[uuid] = player
        // The listener is attached after preload, and its callback stays null until
        // setEventCallback; events before then only update state.
        val callback = EventCallback()
        player.setListener(callback)
        eventCallbacks[uuid] = callback
        SproutLog.i(
            TAG, "create by play $uuid "
        )
        return uuid

    }

    private fun String.resolvePath(): String? {
        // Paths starting with "/" or "http" are used as given; for example "a.mp3" goes through
        // searchPath while "/sdcard/a.mp3" does not.
        return if (startsWith("/") || startsWith("http")) this else searchPath(this)
    }

    @JsMethod("AudioPlayerBridge_setEventCallback")
    fun setEventCallback(audioData: AudioDataP, callback: Callback) {
        SproutLog.i(
            TAG, "setEventCallback $audioData"
        )
        // Unknown ids are ignored; registering again for the same id replaces the previous JS
        // callback.
        this.eventCallbacks[audioData.audioId]?.callback = callback
        // 针对先回调后注册的情况，按当前状态补发回调
        this.eventCallbacks[audioData.audioId]?.dispatchByState()
    }

    @JsMethod("AudioPlayerBridge_stop")
    fun stop(audioData: AudioDataP) {
        SproutLog.i(
            TAG, "stop $audioData"
        )
        // Release follows stop on the same player, and both entries are then removed so the id no
        // longer matches anything.
        players[audioData.audioId]?.stop()
        players[audioData.audioId]?.release()
        players.remove(audioData.audioId)
        eventCallbacks.remove(audioData.audioId)
    }

    @JsMethod("AudioPlayerBridge_pause")
    fun pause(audioData: AudioDataP) {
        SproutLog.i(
            TAG, "pause $audioData"
        )
        players[audioData.audioId]?.pause()
    }

    @JsMethod("AudioPlayerBridge_resume")
    fun resume(audioData: AudioDataP) {
        SproutLog.i(
            TAG, "resume $audioData"
        )
        players[audioData.audioId]?.resume()
    }

    @JsMethod("AudioPlayerBridge_isPlaying")
    fun isPlaying(audioData: AudioDataP): Boolean {
        // Unknown or stopped ids read as not playing, with zero duration and zero current time.
        return players[audioData.audioId]?.isPlaying() ?: false
    }

    @JsMethod("AudioPlayerBridge_getDuration")
    fun getDuration(audioData: AudioDataP): Int {
        return players[audioData.audioId]?.duration() ?: 0
    }

    @JsMethod("AudioPlayerBridge_getCurrentTime")
    fun getCurrentTime(audioData: AudioDataP): Int {
        return players[audioData.audioId]?.currentTime() ?: 0
    }

    data class AudioDataP(
        val audioId: String
    ) : SPKeepable

    data class AudioDataPlayP(
        val path: String,
        val loop: Boolean
    ) : SPKeepable

    /**
     * Event types sent to JS: 0 buffering change, 1 start, 2 pause, 3 finish, 4 stop, 5 error.
     */
    private class EventCallback : IVideoPlayerLocal.EventCallback {

        /**
         * Null until JS registers; while null, events only update state.
         */
        var callback: Callback? = null

        /**
         * Mirrors the last event received; dispatchByState maps each value back to a handler that
         * sets it again.
         */
        enum class State {
            PREPARE,
            LOADING,
            PLAYING,
            PAUSE,
            FINISH,
            STOP,
            ERROR
        }

        var state: State = State.PREPARE

        /**
         * Replays the current state by calling the handler again, which re-sets the same state and
         * sends one event. For example, a player that finished before registration yields a single
         * type 3 event. PREPARE sends nothing, and ERROR sends a placeholder exception because the
         * original is not kept. A PLAYING state reached through onPlayingChanged(false) replays as
         * type 1.
         */
        fun dispatchByState() {
            when(state) {
                State.LOADING -> onPlayingChanged(true)
                State.PLAYING -> onStart()
                State.PAUSE -> onPause()
                State.FINISH -> onFinish()
                State.STOP -> onStop()
                State.ERROR -> onError(IllegalStateException("by dispatchByState"))
                else -> {

                }
            }
        }

        /**
         * Sends type 0 with value true while buffering; false sets PLAYING, the same state onStart
         * sets.
         */
        override fun onPlayingChanged(isBuffering: Boolean) {
            state = if(isBuffering) {
                State.LOADING
            } else {
                State.PLAYING
            }
            callback?.let {
                val result = JsonObject()
                result.addProperty("type", 0)
                result.addProperty("value", isBuffering)
                it.success(result)
            }
        }

        override fun onStart() {
            state = State.PLAYING
            callback?.let {
                val result = JsonObject()
                result.addProperty("type", 1)
                it.success(result)
            }
        }

        override fun onPause() {
            state = State.PAUSE
            callback?.let {
                val result = JsonObject()
                result.addProperty("type", 2)
                it.success(result)
            }
        }

        override fun onFinish() {
            state = State.FINISH
            SproutLog.i(
                TAG, "onFinish"
            )
            callback?.let {
                val result = JsonObject()
                result.addProperty("type", 3)
                it.success(result)
            }
        }

        override fun onStop() {
            state = State.STOP
            callback?.let {
                val result = JsonObject()
                result.addProperty("type", 4)
                it.success(result)
            }
        }

        /**
         * Errors reach JS through success, not fail, as type 5; value carries exception.message,
         * which Gson stores as JSON null when the message is null.
         */
        override fun onError(exception: Exception) {
            state = State.ERROR
            SproutLog.e(
                TAG, "onError", exception
            )
            callback?.let {
                val result = JsonObject()
                result.addProperty("type", 5)
                result.addProperty("value", exception.message)
                it.success(result)
            }
        }


    }

    companion object {
        private const val TAG: String = "AudioPlayerBridge"
    }
}
