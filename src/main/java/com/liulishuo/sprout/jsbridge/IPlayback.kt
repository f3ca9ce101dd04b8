package com.liulishuo.sprout.jsbridge

import android.app.Activity

import com.liulishuo.sprout.base.Result

/**
 * Playback backend driven by PlaybackJsBridge. Pause and resume return the played time in OK, or
 * Err when there is nothing to act on.
 */
interface IPlayback {

    /**
     * 播放视频
     * @param path 视频路径
     * @param startAt 开始时间
     * @param endAt 结束时间
     */
    fun play(
        path: String,
        externalAudioFile: String?,
        startAt: Long = 0,
        endAt: Long = Long.MIN_VALUE,
        pauseOnBegin: Boolean = false,
        activity: Activity,
        fileName: String,
        assetDir: String,
        callback: Callback
    )

    /**
     * 暂停播放
     * @return 如果能够暂停，则返回 OK<Long>
     * Long 返回已播放时间
     * 失败则返回 Err<Unit>
     */
    fun pausePlayback(): Result<Long, Unit>

    /**
     * 恢复播放
     * @return 如果能够恢复播放，则返回 OK<Long>
     * Long 返回已播放时间
     * 失败则返回 Err<Unit>
     */
    fun resumePlayback(): Result<Long, Unit>

    /**
     * 停止播放
     */
    fun stop()

    /**
     * A play reports through onLoaded and onPlaying, and ends with onFinished, onError or onStop.
     */
    interface Callback {

        /**
         * 正在播放视频的回调
         * @param currentTime 当前已播放时间
         * @param totalTime 视频总时长
         */
        fun onPlaying(currentTime: Long, totalTime: Long)

        /**
         * 视频加载完成回调
         * @param currentTime 当前已播放时间
         * @param totalTime 视频总时长
         */
        fun onLoaded(currentTime: Long, totalTime: Long)

        /**
         * 视频播放完成回调
         * @param currentTime 当前已播放时间
         * @param totalTime 视频总时长
         */
        fun onFinished(currentTime: Long, totalTime: Long)

        /**
         * 播放视频出错的回调
         * @param throwable 可以检查 Throwable 以处理某些特定错误
         */
        fun onError(throwable: Throwable)

        /**
         * 停止播放后的回调
         */
        fun onStop()
    }

    /**
     * PlaybackJsBridge reports this to JS as error 1201.
     */
    class VideoFileNotFoundException : Exception()
    /**
     * Reported as 1203. The optional cause keeps the underlying failure.
     */
    class PlaybackErrorException(cause: Throwable? = null) : Exception(cause)
    /**
     * Reported as 1202.
     */
    class VideoFileCantPlayException : Exception()
}
