/*
 * Plays a media file through the given player, optionally clipped to a time range, and first muxes
 * a separate audio track into the video with FFmpeg when one is given. play posts its work to the
 * main looper. That work builds a clipped URI, prepares the player, then registers three
 * listeners: one reports the load, one starts a 500 ms progress timer, and one reports finish,
 * stop or error to the callback. Reported positions add offset, the clip start, to the player's
 * position, because the clipped source begins at zero. pause, resume and stop also post to the
 * main thread, and the running flag gates progress callbacks.
 */
package com.liulishuo.sprout.jsbridge

import android.app.Activity
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.liulishuo.ffmpeg.FFmpeg
import com.liulishuo.lingoplayer.LingoVideoPlayer
import com.liulishuo.lingoplayer.utils.UriUtil
import com.liulishuo.sprout.CrashManager
import com.liulishuo.sprout.base.Result
import com.liulishuo.sprout.utils.SproutLog
import java.io.File
import java.util.Timer
import java.util.TimerTask

class Playback(private val lingoVideoPlayer: LingoVideoPlayer) : IPlayback {

    /**
     * Every player call in this class runs inside runnables posted here, so it happens on the main
     * thread in the order it was posted.
     */
    private val handler = Handler(Looper.getMainLooper())

    var timer: Timer? = null
    var timerTask: TimerTask? = null
    /**
     * Length in milliseconds of the whole file, not the clip, read from its metadata; it stays 0
     * when the metadata has no duration.
     */
    var duration: Long = 0
    var offset: Long = 0
    /**
     * Written on the main thread through setPlaying and read by the timer thread before each
     * progress callback.
     */
    var running = true

    override fun play(
        filePath: String,
        dataPath: String?,
        startMs: Long,
        endMs: Long,
        startPaused: Boolean,
        activity: Activity,
        fileName: String,
        assetDir: String,
        callback: IPlayback.Callback
    ): Unit {
        // This runs on the caller's thread before the post, so the previous file's timer stops
        // sending progress before the new timer replaces it.
        cancelTimers()
        timer = Timer()
        offset = startMs
        handler.post(object : Runnable {
            override fun run() {
                val path: String

                val retriever = MediaMetadataRetriever()
                path = if (!dataPath.isNullOrEmpty()) {
                    // Only the text before the first dot is kept, so "a.b.mp4" becomes "a_01.mp4"
                    // in the cache directory.
                    val outName = fileName.split(".")[0] + "_01.mp4"
                    val out = File(activity.cacheDir, outName).absolutePath
                    // 由于经过某种处理，音频数据可能是与video路径有关联，也可能就是一个绝对路径（/data/开头的路径）,根据这个作区分
                    val audioPath = if (dataPath!!.startsWith("/data")) dataPath
                    else File(assetDir, dataPath).absolutePath
                    // A nonzero return falls back to the original filePath, so playback goes on
                    // without the separate audio.
                    val retCode = FFmpeg.mux(filePath, audioPath, out)
                    if (retCode != 0) {
                        SproutLog.d("视频合成", "失败")
                        filePath
                    } else {
                        SproutLog.d("视频合成", "成功")
                        out
                    }

                } else filePath
                try {
                    retriever.setDataSource(path)
                    duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0
                    // Milliseconds are scaled by 1000, so startMs 1500 and endMs 4000 become
                    // 1500000 and 4000000; an endMs of zero or less is passed as Long.MIN_VALUE
                    // instead.
                    val clippedUri = UriUtil.buildClippedUri(path, startMs * 1000, if (endMs <= 0) Long.MIN_VALUE else endMs * 1000)
                    lingoVideoPlayer.prepare(clippedUri, !startPaused)

                    // Fires once, on the first READY, then removes itself. For example, position 0
                    // with offset 1500 reports 1500.
                    lingoVideoPlayer.addListener(object : Player.EventListener {
                        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                            if (playbackState == Player.STATE_READY) {
                                callback.onLoaded(lingoVideoPlayer.currentPosition + offset, duration)
                                lingoVideoPlayer.removeListener(this)
                            }

                        }
                    })
                    lingoVideoPlayer.addListener(object : Player.EventListener {
                        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                            // When the end does not lie after the start, for example startMs 5000
                            // and endMs 3000, offset moves to 3000.
                            if (endMs > 0L && endMs <= offset) {
                                offset = endMs
                            }

                            if (Player.STATE_READY == playbackState) {
                                timerTask = object : TimerTask() {
                                    override fun run() {
                                        var current = lingoVideoPlayer.currentPosition + offset
                                        // Clamps the position: with duration 10000, a computed
                                        // 10300 is reported as 10000.
                                        if (current >= duration) {
                                            // 播放时间点不超过总时长
                                            current = duration
                                        }
                                        if (running) {
                                            callback.onPlaying(current, duration)
                                        }
                                    }
                                }
                                // Local copies are needed because timer and timerTask are mutable
                                // properties. If stop or a new play cleared them before READY,
                                // nothing is scheduled.
                                val curTimer = timer
                                val curTask = timerTask
                                // When playback starts paused, the task is scheduled but sends no
                                // progress until playback resumes.
                                if (curTimer != null && curTask != null) {
                                    // The flag is set before scheduling because the first run has
                                    // zero delay, and it must already honour startPaused.
                                    setPlaying(!startPaused)
                                    curTimer.schedule(curTask, 0, 500)
                                }
                                lingoVideoPlayer.removeListener(this)
                            }
                        }
                    })
                    // Unlike the other two listeners, this one stays attached through later READY
                    // states. It leaves only on end, stop, error or a change of URI.
                    lingoVideoPlayer.addListener(object : Player.EventListener {
                        // Guards against the IDLE state seen before the first READY, which would
                        // otherwise be reported as a stop.
                        var isReady = false
                        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                            if (Player.STATE_READY == playbackState) {
                                isReady = true
                            } else if (Player.STATE_ENDED == playbackState) {
                                lingoVideoPlayer.pause()
                                // The finish position adds startMs here rather than offset.
                                callback.onFinished(lingoVideoPlayer.currentPosition + startMs, duration)
                                setPlaying(false)
                                cancelTimers()
                                lingoVideoPlayer.removeListener(this)
                            } else if (Player.STATE_IDLE == playbackState && isReady) {
                                callback.onStop()
                                setPlaying(false)
                                lingoVideoPlayer.removeListener(this)
                            } else if (clippedUri != lingoVideoPlayer.currentUri) {
                                // 播放器已切换到其他的uri，移除此监听
                                setPlaying(false)
                                lingoVideoPlayer.removeListener(this)
                            }
                        }

                        override fun onPlayerError(error: ExoPlaybackException) {
                            callback.onError(error)
                            setPlaying(false)
                            cancelTimers()
                            lingoVideoPlayer.removeListener(this)
                        }
                    })
                } catch (e: kotlin.Exception) {
                    CrashManager.reportException(e)
                    callback.onError(IPlayback.PlaybackErrorException(e))
                } finally {
                    retriever.release()
                }

            }
        })

    }

    override fun pausePlayback(): Result<Long, Unit> {
        // The state check and the returned position are read on the caller's thread, before the
        // posted pause has run.
        if (Player.STATE_IDLE == lingoVideoPlayer.playbackState) {
            return Result.err(Unit)
        }
        handler.post(object : Runnable {
            override fun run() {
                lingoVideoPlayer.pause()
                setPlaying(false)
            }
        })
        return Result.ok(lingoVideoPlayer.currentPosition + offset)
    }

    override fun resumePlayback(): Result<Long, Unit> {
        if (Player.STATE_IDLE == lingoVideoPlayer.playbackState) {
            return Result.err(Unit)
        }
        handler.post(object : Runnable {
            override fun run() {
                // Below API 23, resume first seeks back 200 ms, floored at 0: position 1200 seeks
                // to 1000 and position 150 seeks to 0.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    val currentPosition = lingoVideoPlayer.currentPosition
                    var pos = currentPosition - 200
                    if (pos < 0) {
                        pos = 0
                    }
                    lingoVideoPlayer.seekTo(pos)
                }
                lingoVideoPlayer.start()
                setPlaying(true)
            }
        })
        return Result.ok(lingoVideoPlayer.currentPosition + offset)
    }

    /**
     * The running flag is left as is here; the third listener in play clears it when IDLE follows
     * a READY.
     */
    override fun stop(): Unit {
        handler.post(object : Runnable {
            override fun run() {
                lingoVideoPlayer.stop()
                cancelTimers()
            }
        })
    }

    /**
     * Both fields are nulled after cancelling, which makes the second listener in play skip
     * scheduling.
     */
    private fun cancelTimers() {
        timerTask?.cancel()
        timerTask = null
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    fun setPlaying(running: Boolean) {
        this.running = running
    }
}
