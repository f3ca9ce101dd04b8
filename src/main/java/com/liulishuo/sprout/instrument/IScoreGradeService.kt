package com.liulishuo.sprout.instrument

import com.google.gson.JsonElement
import com.google.gson.JsonObject

interface IScoreGradeService {

    interface StartRecorderCallback {
        fun onStart()
        /**
         * The path is nullable, so a handler must cope with a stop that gives no local file.
         */
        fun onStop(localPath: String?)
        fun onVolume(volume: Float)
        fun onResult(score: Number, result: JsonElement, audioFilePath: String, audioDuration: Float)
        fun onError(e: Throwable)
    }

    /**
     * Records and scores one utterance: [spokenText] (or the exercise [exerciseId]) against the
     * scorer model at [modelPath], for at most [maxDuration] seconds. Results go to [callback].
     */
    fun startScoring(
        spokenText: String,
        exerciseId: String?,
        modelPath: String,
        maxDuration: Float,
        isFullScore: Boolean,
        scoreRangeMin: Float,
        scoreRangeMax: Float,
        audioCollectionMeta: JsonObject?,
        callback: StartRecorderCallback
    )

    fun stopScoring()

    fun cancelScoring()

    fun releaseScorer()

    fun voiceRecordVolume(): Float

    /**
     * Base of the three scorer failures below, so catching ScoreException handles all of them.
     */
    open class ScoreException(cause: Throwable? = null) : Exception(cause)
    class ScorerModelNotFoundException(cause: Throwable? = null) : ScoreException(cause)
    class ScorerErrorException(cause: Throwable? = null) : ScoreException(cause)
    class ScorerEndException(cause: Throwable? = null) : ScoreException(cause)
}
