/*
 * Wraps LingoVideoPlayer as an IVideoPlayer and turns its callbacks into calls on the wrapper's
 * VideoEvent handlers. createPlayer gives a wrapper without an engine. create builds the engine
 * once and registers the two listeners. prepare marks a pending prepare, so that only the first
 * READY after it reports "prepared". release drops the engine so that create can build a new one.
 * Between release and the next create, the calls that go through requirePlayer throw, the queries
 * return 0 or false, and pause, stop and setVolume do nothing.
 */
package com.liulishuo.sprout.freevideoplayer

import android.app.Application
import android.net.Uri
import android.view.Surface
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.video.VideoListener
import com.liulishuo.lingoplayer.LingoVideoPlayer

/**
 * Makes [IVideoPlayer]s that play through the app's LingoVideoPlayer (ExoPlayer underneath).
 */
class LingoPlayerFactory(private val application: Application) : IVideoPlayer.Factory {
    /**
     * Each call gives a new wrapper with its own handlers; it has no engine until create is
     * called.
     */
    override fun createPlayer(): IVideoPlayer = LingoPlayer(application)

    /**
     * ExoPlayer's state changes become the [VideoEvent] calls: READY once after a prepare is
     * "prepared", playing or not is "start"/"pause", BUFFERING is buffering, ENDED is completion.
     */
    private class LingoPlayer(private val application: Application) : IVideoPlayer {
        private val events = VideoEvent()
        private var player: LingoVideoPlayer? = null
        // Set by prepare and cleared by the first READY or by an error, so a READY after a seek or
        // a buffering pause does not report "prepared" again.
        private var preparing = false
        // The last playing state reported, so a repeat of the same value does not call start or
        // pause twice.
        private var wasPlaying = false

        override fun create() {
            // A second create is ignored, so the listeners are never registered twice on one
            // engine.
            if (player != null) return
            player = LingoVideoPlayer(application).also { lingo ->
                lingo.addListener(object : Player.EventListener {
                    override fun onPlaybackStateChanged(state: Int) {
                        // Runs on every state change: true for BUFFERING, false for READY, ENDED
                        // and any other state, so leaving BUFFERING always ends buffering.
                        events.bufferingListener?.invoke(state == Player.STATE_BUFFERING)
                        when (state) {
                            Player.STATE_READY -> if (preparing) {
                                preparing = false
                                events.preparedListener?.invoke()
                            }
                            Player.STATE_ENDED -> events.completedListener?.invoke()
                        }
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        if (isPlaying == wasPlaying) return
                        wasPlaying = isPlaying
                        if (isPlaying) events.startedListener?.invoke() else events.pausedListener?.invoke()
                    }

                    override fun onPlayerError(error: ExoPlaybackException) {
                        preparing = false
                        events.errorListener?.invoke(error)
                    }
                })
                lingo.player.addVideoListener(object : VideoListener {
                    override fun onVideoSizeChanged(
                        width: Int,
                        height: Int,
                        unappliedRotationDegrees: Int,
                        pixelWidthHeightRatio: Float
                    ) {
                        // The width is scaled to square pixels, e.g. 1280x1080 with a pixel ratio
                        // of 1.5 is reported as 1920x1080.
                        events.videoSizeChangedListener?.invoke((width * pixelWidthHeightRatio).toInt(), height)
                    }
                })
            }
        }

        // Throws IllegalStateException before create or after release.
        private fun requirePlayer(): LingoVideoPlayer =
            player ?: throw IllegalStateException("player not created")

        override fun release() {
            player?.release()
            player = null
            // Reset so that the first play after the next create is reported as a start.
            wasPlaying = false
        }

        override fun addEventListener(callback: VideoEvent.() -> Unit) {
            events.callback()
        }

        override fun prepare(viewConfig: VideoConfig) {
            // Set before the engine call, so a READY that arrives during it still counts as
            // "prepared".
            preparing = true
            requirePlayer().prepare(Uri.parse(viewConfig.videoUrl), viewConfig.autoStart)
        }

        override fun setSpeed(speed: Float) {
            requirePlayer().player.setPlaybackParameters(PlaybackParameters(speed))
        }

        override fun setSurface(surface: Surface?) {
            requirePlayer().player.setVideoSurface(surface)
        }

        // A negative duration is reported as 0, and so is a missing engine.
        override fun getDuration(): Long = player?.duration?.coerceAtLeast(0L) ?: 0L

        override fun isPlaying(): Boolean = player?.isPlaying ?: false

        override fun pause() {
            player?.pause()
        }

        override fun seekTo(time: Long) {
            requirePlayer().seekTo(time)
        }

        override fun setVolume(volume: Float) {
            player?.setVolume(volume)
        }

        override fun start() {
            requirePlayer().start()
        }

        override fun stop() {
            player?.stop()
        }

        override fun getCurrentPosition(): Long = player?.currentPosition ?: 0L
    }
}
