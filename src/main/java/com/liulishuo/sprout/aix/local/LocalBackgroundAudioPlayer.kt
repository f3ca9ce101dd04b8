/*
 * Implements the bridge's background audio player over a LingoAudioPlayer and registers itself
 * with LocalAixDispatcher on creation. Every player command is posted to the main looper through
 * runOnMain. The cached volume and mute flag are written on the caller's thread. ExoPlayer state
 * changes return through a Player listener and go to the single event listener: ready reports
 * unmuted and, when play is wanted, onPlay; ended reports onFinish. Pause, stop and destroy call
 * their listener callbacks directly, before the posted player work has run.
 */
package com.liulishuo.sprout.aix.local

import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.liulishuo.lingococos2dx.aix.bridge.IBackgroundAudioPlayer
import com.liulishuo.lingoplayer.LingoAudioPlayer
import com.liulishuo.lingoplayer.utils.UriUtil
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.utils.SproutLog

class LocalBackgroundAudioPlayer : IBackgroundAudioPlayer {

    companion object {
        private const val TAG = "LocalBackgroundAudioPlayer"
    }

    /**
     * The volume to restore after unmute; it starts at full volume, 1.0.
     */
    private var volume : Float = 1.0f
    /**
     * Only one listener is kept; addEventListener replaces any earlier one.
     */
    private var eventListener : IBackgroundAudioPlayer.EventListener? = null
    private var muted : Boolean = false
    private val audioPlayer = LingoAudioPlayer(SproutApplication.instance)
    private val handler = Handler(Looper.getMainLooper())

    // 记录destroy状态，避免重复destroy
    private var destroyed = false

    init {
        LocalAixDispatcher.setBackgroundAudioPlayer(this)
        audioPlayer.setForceRelease(true)
        audioPlayer.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        // Sent on every transition to ready, without reading the muted field.
                        eventListener?.onMuteChanged(false)

                        if (playWhenReady) {
                            eventListener?.onPlay()
                        }
                    }
                    Player.STATE_ENDED -> {
                        eventListener?.onFinish()
                    }
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                eventListener?.onError(error)
            }
        })
    }

    override fun addEventListener(listener: IBackgroundAudioPlayer.EventListener) {
        SproutLog.d(TAG, "addEventListener")
        this.eventListener = listener
    }

    override fun destroy() {
        SproutLog.d(TAG, "destroy")

        // Only the first call releases the player and reports onStop; later calls only log.
        if (!destroyed) {
            destroyed = true

            runOnMain {
                audioPlayer.release()
            }

            eventListener?.onStop()
        }
    }

    override fun getVolume(): Float {
        SproutLog.d(TAG, "getVolume")
        return volume
    }

    override fun isMuted(): Boolean {
        SproutLog.d(TAG, "isMuted")
        return muted
    }

    override fun pause() {
        SproutLog.d(TAG, "pause")

        runOnMain {
            audioPlayer.pause()
        }

        eventListener?.onPause()
    }

    override fun play(path : String, repeat : Boolean) {
        runOnMain {
            audioPlayer.play(if (repeat) UriUtil.repeat(UriUtil.fromPath(path)) else UriUtil.fromPath(path))
        }
        SproutLog.d(TAG, "play " + path + " repeat " + repeat)
    }

    override fun resume() {
        SproutLog.d(TAG, "resume")

        runOnMain {
            audioPlayer.start()
        }
    }

    override fun setMute(mute : Boolean) {
        SproutLog.d(TAG, "setMute mute = " + mute)

        // The flag is set now, while the volume swap runs later on the main thread.
        muted = mute
        runOnMain {
            if (muted) {
                // Saves the live volume before zeroing so unmute restores it: at 0.6, mute sets 0
                // and keeps 0.6; unmute sets 0.6 again. A volume already at 0 is not saved.
                if (audioPlayer.player.volume > 0.0f) {
                    volume = audioPlayer.player.volume
                }
                audioPlayer.setVolume(0.0f)
            } else {
                audioPlayer.setVolume(volume)
            }

        }
    }

    override fun setVolume(volume : Float) {
        SproutLog.d(TAG, "setVolume volume = " + volume)

        // Stored so that a later unmute restores this value.
        this.volume = volume
        runOnMain {
            audioPlayer.setVolume(volume)
        }
    }

    override fun stop() {
        SproutLog.d(TAG, "stop")

        runOnMain {
            audioPlayer.stop()
        }

        eventListener?.onStop()
    }

    private fun runOnMain(block : () -> Unit) {
        // Posts rather than running inline, so even on the main thread the block runs after the
        // current call returns.
        handler.post { block() }
    }
}
