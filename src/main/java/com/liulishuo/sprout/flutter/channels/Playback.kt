/*
 * Plays local files through a LingoVideoPlayer and reports each stage to an IPlayback.Callback
 * under the current audio id. play checks the file, prepares the player, and then registers three
 * listeners: one for ready, one for playing, and one for end, stop and errors. Every listener is
 * tracked, so the next play can detach any that are still attached. pause and resume do nothing
 * while the player is idle; otherwise they return the current position.
 */
package com.liulishuo.sprout.flutter.channels

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.liulishuo.lingoplayer.LingoVideoPlayer
import com.liulishuo.lingoplayer.utils.UriUtil
import com.liulishuo.sprout.CrashManager
import com.liulishuo.sprout.base.Result
import java.io.File

/**
 * 本地数据的播放
 */
class Playback(val lingoVideoPlayer: LingoVideoPlayer) : IPlayback {
    /**
     * Each play overwrites these fields. Listeners left from an earlier play are removed when
     * play is called again.
     */
    private lateinit var mAudioId: String
    private lateinit var mCallback: IPlayback.Callback
    private val mListeners = mutableListOf<Player.EventListener>()

    /**
     * Keeps a reference so a later play can remove listeners that never removed themselves.
     */
    private fun addTrackedListener(listener: Player.EventListener) {
        mListeners.add(listener)
        lingoVideoPlayer.addListener(listener)
    }
    override fun play(audioId: String, filePath: String, callback: IPlayback.Callback) {
        this@Playback.mAudioId = audioId
        this@Playback.mCallback = callback
        // Clears listeners left from the previous play. Without this, an unfinished old listener
        // would fire on the new prepare, using the old callback but the new mAudioId.
        mListeners.forEach { lingoVideoPlayer.removeListener(it) }
        mListeners.clear()
        try {
            val file = File(filePath)
            if (!file.exists()) {
                // A missing file goes straight to onError, and the player is not touched.
                this@Playback.mCallback.onError(mAudioId, IPlayback.VideoFileNotFoundException())
                return
            }
            val uri = UriUtil.buildUri(filePath, 0, Long.MIN_VALUE)

            // 播放文件
            lingoVideoPlayer.prepare(uri, true)

            // ready
            addTrackedListener(object : Player.EventListener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    // This listener and the next both fire on the first STATE_READY, so onReady
                    // and onPlaying are each sent once, together.
                    if (playbackState == Player.STATE_READY) {
                        // mAudioId is read from the field when the event fires, while callback is
                        // the one captured from this play call.
                        callback.onReady(mAudioId)
                        // stop listener
                        lingoVideoPlayer.removeListener(this)
                    }
                }
            })

            // onAudioPlayListener
            addTrackedListener(object : Player.EventListener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    if (Player.STATE_READY == playbackState) {
                        callback.onPlaying(mAudioId)
                        lingoVideoPlayer.removeListener(this)
                    }
                }
            })

            addTrackedListener(object : Player.EventListener {
                // Set on the first ready state, so an idle state seen before playback was ever
                // ready is not reported as a stop.
                var isReady = false
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    if (Player.STATE_READY == playbackState) {
                        isReady = true
                    } else if (Player.STATE_ENDED == playbackState) {
                        callback.onEnded(mAudioId)
                        lingoVideoPlayer.removeListener(this)
                    } else if (Player.STATE_IDLE == playbackState && isReady) {
                        callback.onStopped(mAudioId)
                        lingoVideoPlayer.removeListener(this)
                    }
                }

                // An error detaches only this listener. The ready and playing listeners stay
                // attached until they fire or the next play clears them.
                override fun onPlayerError(error: ExoPlaybackException) {
                    callback.onError(mAudioId, error)
                    lingoVideoPlayer.removeListener(this)
                }
            })
        } catch (e: Exception) {
            // Exceptions thrown while preparing go only to CrashManager, and the callback gets no
            // onError for them.
            CrashManager.reportException(e)
        }

    }

    override fun pause(audioId: String): Result<Long, Unit> {
        // Idle means nothing is prepared, for example before any play, after a stop or after an
        // error. In that case err(Unit) is returned and the player is left alone.
        return if (Player.STATE_IDLE == lingoVideoPlayer.getPlaybackState()) {
            // 此时处于STATE_IDLE状态，不调用pause
            Result.err(Unit)
        } else {
            lingoVideoPlayer.pause()
            Result.ok(lingoVideoPlayer.getCurrentPosition())
        }
    }

    override fun resume(audioId: String): Result<Long, Unit> {
        // Same idle rule as pause: nothing is resumed unless media is prepared.
        return if (Player.STATE_IDLE == lingoVideoPlayer.getPlaybackState()) {
            Result.err(Unit)
        } else {
            lingoVideoPlayer.start()
            Result.ok(lingoVideoPlayer.getCurrentPosition())
        }
    }

    /**
     * audioId is not compared with mAudioId, so whatever is loaded gets stopped. If this moves a
     * player that had been ready into STATE_IDLE, the third listener reports onStopped.
     */
    override fun stop(audioId: String) {
        lingoVideoPlayer.stop()
    }
}
