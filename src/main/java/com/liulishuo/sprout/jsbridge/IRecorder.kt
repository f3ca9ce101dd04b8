/*
 * Declares a voice recorder contract. Start takes the spoken text, a scorer model path, a duration
 * cap and an auto-finish flag. The callback reports start, volume, stop with scores and the audio
 * file, or an error.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonElement

interface IRecorder {
    interface StartRecorderCallback {
        fun onRecorderStart()
        fun onRecorderStop(scoreOverall: Number, scoreDetail: JsonElement, audioFilePath: String, durationInSeconds: Long)
        fun onRecorderVolume(volume: Float)
        fun onRecorderError(error: Throwable)
    }

    /**
     * Open base for the recorder failures below, each of which can wrap an optional underlying
     * cause.
     */
    open class RecorderException(
        cause: Throwable? = null
    ): Exception(cause)
    class RecorderBusyException(cause: Throwable? = null) : RecorderException(cause)
    class ScorerModelNotFoundException(cause: Throwable? = null) : RecorderException(cause)
    class ScorerErrorException(cause: Throwable? = null) : RecorderException(cause)
    class ScorerEndException(cause: Throwable? = null) : RecorderException(cause)

    fun start(spokenText: String, modelPath: String, maxRecordDurationInSeconds: Float, shouldAutoFinish: Boolean, callback: StartRecorderCallback)

    fun stop()
}
