// Stand-in for the maker's recorder library (utils.RecorderProperty): no registry serves it.
// Written from the app's calls, which keep the library's short member names.
package com.liulishuo.engzo.lingorecorder.utils

/**
 * The PCM format a recording uses: sample rate, channel count, bits per sample, and the size in
 * bytes of each chunk handed to listeners and processors. Defaults: 16 kHz mono 16-bit, 100 ms
 * chunks. The setters return this object so that calls can be chained.
 */
class RecorderProperty {

    internal var sampleRate = 16000
    internal var channels = 1
    internal var bitsPerSample = 16
    internal var bufferSize = 3200

    /** Sets the sample rate in Hz. */
    fun px(sampleRate: Int): RecorderProperty = apply { this.sampleRate = sampleRate }

    /** Sets the channel count (1 or 2). */
    fun pw(channels: Int): RecorderProperty = apply { this.channels = channels }

    /** Sets the bits per sample (8 or 16). */
    fun pv(bitsPerSample: Int): RecorderProperty = apply { this.bitsPerSample = bitsPerSample }

    /** Sets the size in bytes of each chunk read from the microphone. */
    fun py(bufferSize: Int): RecorderProperty = apply { this.bufferSize = bufferSize }

    /** The sample rate in Hz. */
    fun agq(): Int = sampleRate

    /** The channel count. */
    fun agr(): Int = channels

    /** The bits per sample. */
    fun ags(): Int = bitsPerSample

    /** Bytes of audio per second in this format. */
    internal fun bytesPerSecond(): Int = sampleRate * channels * bitsPerSample / 8
}
