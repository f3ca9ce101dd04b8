// Stand-in for the maker's recorder library (processor.TimerProcessor): no registry serves it.
// Written from the app's calls: a processor that ends a recording after a set time.
package com.liulishuo.engzo.lingorecorder.processor

import com.liulishuo.engzo.lingorecorder.utils.RecorderProperty

/**
 * Counts the bytes recorded and asks the recorder to stop once they add up to
 * [thresholdMillis] of audio in the given format.
 */
class TimerProcessor(
    private val property: RecorderProperty,
    private val thresholdMillis: Long
) : AudioProcessor {

    constructor(thresholdMillis: Long) : this(RecorderProperty(), thresholdMillis)

    private var byteCount = 0L

    override fun start() {
        byteCount = 0
    }

    override fun A(bytes: ByteArray?, size: Int) {
        byteCount += size
    }

    override fun end() {}

    override fun release() {}

    override fun agf(): Boolean {
        val bytesPerSecond = property.bytesPerSecond()
        if (bytesPerSecond <= 0) return false
        return byteCount * 1000 / bytesPerSecond >= thresholdMillis
    }
}
