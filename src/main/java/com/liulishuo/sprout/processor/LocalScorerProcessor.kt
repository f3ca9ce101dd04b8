package com.liulishuo.sprout.processor

import android.content.Context
import com.liulishuo.engzo.lingorecorder.processor.AudioProcessor
import com.liulishuo.lingoscorer.LingoScorer
import com.liulishuo.lingoscorer.LingoScorerBuilder

/**
 * Scores a recording while it is being made: sits in the recorder's processor chain, feeds every
 * PCM chunk to the on-device scorer built by [builder], and keeps the scorer's JSON report in
 * [report] when the recording ends. [isFullScore], [scoreRangeMin] and [scoreRangeMax] are the
 * lesson's score settings, kept with the processor for the report's readers.
 */
class LocalScorerProcessor(
    private val context: Context,
    builder: LingoScorerBuilder,
    val isFullScore: Boolean,
    val scoreRangeMin: Float,
    val scoreRangeMax: Float
) : AudioProcessor {

    private val scorer: LingoScorer = builder.build()

    /** The scorer's report (JSON), available after the recording has ended; empty before. */
    @Volatile
    var report: String = ""
        private set

    fun setRealTimeOutputHandler(handler: LingoScorer.RealTimeOutputHandler?) {
        scorer.setRealTimeOutputHandler(handler)
    }

    override fun start() {
        report = ""
        scorer.start()
    }

    override fun A(bytes: ByteArray?, size: Int) {
        if (bytes != null && size > 0) scorer.process(bytes, size)
    }

    override fun end() {
        report = scorer.stop()
    }

    override fun release() {
        scorer.release()
    }

    override fun agf(): Boolean = false

    fun cancel() {
        scorer.cancel()
    }
}
