package com.liulishuo.sprout.freevideoplayer

import android.view.Surface

/**
 * The video player the free lesson video page drives, apart from how it plays: the page's
 * presenter calls these, the app provides one shared instance ([StaticVideoPlayer]) made by a
 * [Factory]. Times are milliseconds. Events reach the handlers set on the player's [VideoEvent]
 * through [addEventListener].
 */
interface IVideoPlayer {
    /**
     * Makes one player from its factory's engine.
     */
    interface Factory {
        fun createPlayer(): IVideoPlayer
    }

    /** Builds the engine; called once before any other call. */
    fun create()

    fun release()

    /** Runs [callback] on the player's event handlers, to set or clear them. */
    fun addEventListener(callback: VideoEvent.() -> Unit)

    /** Loads [viewConfig]'s video; it starts when ready only if the config says autoStart. */
    fun prepare(viewConfig: VideoConfig)

    fun setSpeed(speed: Float)

    fun setSurface(surface: Surface?)

    fun getDuration(): Long

    fun isPlaying(): Boolean

    fun pause()

    fun seekTo(time: Long)

    fun setVolume(volume: Float)

    fun start()

    fun stop()

    fun getCurrentPosition(): Long
}

/**
 * The event handlers of one player: each setter replaces the previous handler of that event, and
 * [clear] drops them all (a page that goes away clears what it set).
 */
class VideoEvent {
    var preparedListener: (() -> Unit)? = null
        private set
    var startedListener: (() -> Unit)? = null
        private set
    var pausedListener: (() -> Unit)? = null
        private set
    var completedListener: (() -> Unit)? = null
        private set
    var bufferingListener: ((Boolean) -> Unit)? = null
        private set
    var videoSizeChangedListener: ((width: Int, height: Int) -> Unit)? = null
        private set
    var errorListener: ((Throwable) -> Unit)? = null
        private set

    fun onPrepared(block: () -> Unit) {
        preparedListener = block
    }

    fun onStart(block: () -> Unit) {
        startedListener = block
    }

    fun onPause(block: () -> Unit) {
        pausedListener = block
    }

    fun onCompletion(block: () -> Unit) {
        completedListener = block
    }

    fun onBuffering(block: (Boolean) -> Unit) {
        bufferingListener = block
    }

    fun onVideoSizeChanged(block: (width: Int, height: Int) -> Unit) {
        videoSizeChangedListener = block
    }

    fun onError(block: (Throwable) -> Unit) {
        errorListener = block
    }

    fun clear() {
        preparedListener = null
        startedListener = null
        pausedListener = null
        completedListener = null
        bufferingListener = null
        videoSizeChangedListener = null
        errorListener = null
    }
}
