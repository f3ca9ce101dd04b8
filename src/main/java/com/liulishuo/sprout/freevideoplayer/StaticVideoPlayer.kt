/*
 * Forwards nearly every player call to a wrapped IVideoPlayer and keeps one shared wrapper in the
 * companion. initialize builds the delegate from a factory, calls its create once and sets a flag,
 * so later initialize calls do nothing. The wrapper's own create is empty. release only registers
 * a listener and stops playback, leaving the delegate in place. requireInstance before any
 * setInstance throws UninitializedPropertyAccessException.
 */
package com.liulishuo.sprout.freevideoplayer

import android.view.Surface

class StaticVideoPlayer(private val delegate: IVideoPlayer) : IVideoPlayer {
    override fun release() {
        // The registered callback calls clear() on the VideoEvent receiver. Then the delegate is
        // stopped but not released.
        delegate.addEventListener {
            clear()
        }
        delegate.stop()
    }

    override fun addEventListener(callback: VideoEvent.() -> Unit) {
        delegate.addEventListener(callback)
    }

    override fun prepare(viewConfig: VideoConfig) {
        delegate.prepare(viewConfig)
    }

    override fun setSpeed(speed: Float) {
        delegate.setSpeed(speed)
    }

    /**
     * The delegate is created once inside initialize, so create calls on the wrapper are ignored.
     */
    override fun create() {
        // do nothing
    }

    override fun setSurface(surface: Surface?) {
        delegate.setSurface(surface)
    }

    override fun getDuration(): Long {
        return delegate.getDuration()
    }

    override fun isPlaying(): Boolean {
        return delegate.isPlaying()
    }

    override fun pause() {
        delegate.pause()
    }

    override fun seekTo(time: Long) {
        delegate.seekTo(time)
    }

    override fun setVolume(volume: Float) {
        delegate.setVolume(volume)
    }

    override fun start() {
        delegate.start()
    }

    override fun stop() {
        delegate.stop()
    }

    override fun getCurrentPosition(): Long {
        return delegate.getCurrentPosition()
    }

    companion object {
        private lateinit var INSTANCE: StaticVideoPlayer
        /**
         * Volatile makes a flag written inside the synchronized initialize visible to isInit
         * callers on other threads.
         */
        @Volatile
        private var isInit: Boolean = false

        fun requireInstance() : StaticVideoPlayer {
            return INSTANCE
        }

        fun setInstance(instance: StaticVideoPlayer) {
            INSTANCE = instance
        }

        fun setInit(init: Boolean) {
            isInit = init
        }

        fun isInit(): Boolean {
            return isInit
        }

        /**
         * Synchronized on the companion, so two threads cannot both see the flag false and build
         * two players.
         */
        @Synchronized
        fun initialize(
            playerFactory: IVideoPlayer.Factory
        ) {
            if (!isInit()) {
                setInstance(
                    StaticVideoPlayer(playerFactory.createPlayer())
                )
                // create is called on the delegate directly because the wrapper's create does
                // nothing.
                requireInstance().delegate.create()
                // After setInit(false), the next initialize builds and installs a fresh player.
                setInit(true)
            }
        }
    }
}
