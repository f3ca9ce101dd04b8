/*
 * Contract for playing local media under an audio id. The same id comes back in every Callback
 * event. pause and resume return a Result holding a Long on success or Unit on failure. The nested
 * exceptions give callers typed reasons for failure.
 */
package com.liulishuo.sprout.flutter.channels

import com.liulishuo.sprout.base.Result

interface IPlayback {
    fun play(audioId: String, filePath: String, callback: Callback)
    fun pause(audioId: String): Result<Long, Unit>
    fun resume(audioId: String): Result<Long, Unit>
    fun stop(audioId: String)

    interface Callback {
        fun onError(audioId: String, e: Throwable)
        fun onEnded(audioId: String)
        fun onPlaying(audioId: String)
        fun onReady(audioId: String)
        fun onStopped(audioId: String)
    }

    class VideoFileCantPlayException: Exception()
    class PlaybackErrorException(cause: Throwable? = null): Exception(cause)
    class VideoFileNotFoundException: Exception()
}
