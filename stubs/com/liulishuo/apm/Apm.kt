// Stand-in for the maker's audio-processing (echo cancellation) library (Apm): no registry serves
// it, and its native processing engine is not available. Written from the app's calls.
package com.liulishuo.apm

/**
 * An echo canceller that is given the played audio (render stream) and the recorded audio
 * (capture stream). Without the native engine it changes nothing: both calls leave the samples as
 * they are and answer 0 (success), so recordings pass through unprocessed.
 */
class Apm : AutoCloseable {

    private var closed = false

    /** The delay between playing and recording, in milliseconds; only stored. */
    private var streamDelayMs = 0

    fun setStreamDelay(delayMs: Int) {
        streamDelayMs = delayMs
    }

    /** Takes 10 ms of played samples; returns 0, or -1 after [close]. */
    fun processRenderStream(sampleRate: Int, channels: Int, samples: ShortArray, offset: Int): Int =
        if (closed) -1 else 0

    /** Takes 10 ms of recorded samples, left unchanged; returns 0, or -1 after [close]. */
    fun processCaptureStream(sampleRate: Int, channels: Int, samples: ShortArray, offset: Int): Int =
        if (closed) -1 else 0

    override fun close() {
        closed = true
    }
}
