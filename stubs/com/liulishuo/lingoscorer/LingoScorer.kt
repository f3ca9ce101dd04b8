// Stand-in for the maker's speech-scoring library (LingoScorer): no registry serves it, and its
// native scoring engine and models are not available. Written from the app's calls; it takes
// audio but scores nothing, and reports a well-formed result with all scores at 0.
package com.liulishuo.lingoscorer

import org.json.JSONObject

/**
 * A scoring session for one utterance. Audio fed to [process] is only counted: without the engine
 * there is no model to score with, so [stop] reports every score as 0 in the report format the app
 * parses (overall, pronunciation, fluency, integrity, …).
 *
 * The app builds one through [EngzoLingoScorerBuilder] or [TelisLingoScorerBuilder].
 */
class LingoScorer internal constructor(
    private val modelPath: String,
    private val text: String?,
    private val exerciseId: String?
) {

    /** Receives intermediate output while audio is being scored. */
    interface RealTimeOutputHandler {
        fun onRealTimeOutput(s: String?)
    }

    private var handler: RealTimeOutputHandler? = null
    private var bytes = 0L
    private var cancelled = false
    private var released = false

    fun setRealTimeOutputHandler(handler: RealTimeOutputHandler?) {
        this.handler = handler
    }

    /** Begins a session; audio from an earlier session is forgotten. */
    fun start() {
        check(!released) { "scorer released" }
        bytes = 0
        cancelled = false
    }

    /** Takes [size] bytes of 16-bit PCM. */
    fun process(data: ByteArray, size: Int) {
        if (released || cancelled) return
        bytes += size
    }

    /**
     * Ends the session and returns the report as JSON. A cancelled or released session reports an
     * "error" entry instead of scores.
     */
    fun stop(): String {
        if (released || cancelled) {
            return JSONObject().put("error", if (released) "released" else "cancelled").toString()
        }
        val report = JSONObject()
            .put("version", "stand-in")
            .put("locale", "en")
            .put("overall", 0)
            .put("pronunciation", 0)
            .put("fluency", 0)
            .put("integrity", 0)
            .put("accuracy", 0)
            .put("confidence", 0)
            .put("tempo", 0)
            .put("stress", 0)
            .put("avgkws", 0)
            .put("audioBytes", bytes)
        text?.let { report.put("sentence", it) }
        exerciseId?.let { report.put("exerciseId", it) }
        return report.toString()
    }

    fun cancel() {
        cancelled = true
    }

    fun release() {
        released = true
        handler = null
    }

    override fun toString(): String = "LingoScorer(model=$modelPath)"
}

/**
 * What the two scorer builders have in common, so that one processor can take either.
 */
abstract class LingoScorerBuilder {

    /** A new scorer for the configured sentence or exercise. */
    abstract fun build(): LingoScorer
}
