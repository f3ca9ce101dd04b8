// Stand-in for the maker's SoX wrapper library (Concater): no registry serves it, nor its native
// SoX build. Written from the app's calls; concatenation of WAV/PCM is done in plain Kotlin.
package com.liulishuo.sox

import android.util.Log
import java.io.IOException

/**
 * Joins audio files one after the other into one file.
 */
object Concater {

    private const val TAG = "Concater"
    private const val OK = 0
    private const val BAD_ARGUMENTS = 1
    private const val UNREADABLE_INPUT = 2
    private const val WRITE_FAILED = 3

    /**
     * Joins [inputs] in order into [output], with `gaps[i]` seconds of silence after input i
     * (none where the gap is missing, zero or negative). Everything is converted to the format of
     * the first input. Inputs must be PCM WAV or headerless PCM (see [PcmAudio]); the output is
     * 16-bit PCM WAV, whatever its file name says. Returns 0 on success, otherwise a non-zero code:
     * 1 no inputs, 2 an input is missing or not WAV/PCM, 3 the output could not be written.
     */
    @JvmStatic
    fun concatScaled(inputs: Array<String>, gaps: DoubleArray, output: String): Int {
        if (inputs.isEmpty()) return BAD_ARGUMENTS
        val parts = ArrayList<PcmAudio>()
        var rate = 0
        var channels = 0
        for ((i, path) in inputs.withIndex()) {
            val audio = PcmAudio.read(path)
            if (audio == null) {
                Log.e(TAG, "cannot read $path: only WAV/PCM is supported")
                return UNREADABLE_INPUT
            }
            if (i == 0) {
                rate = audio.sampleRate
                channels = audio.channels
            }
            parts.add(audio.convert(rate, channels))
            parts.add(PcmAudio.silence(gaps.getOrElse(i) { 0.0 }, rate, channels))
        }
        val joined = ShortArray(parts.sumOf { it.samples.size })
        var offset = 0
        for (part in parts) {
            part.samples.copyInto(joined, offset)
            offset += part.samples.size
        }
        return try {
            PcmAudio(joined, rate, channels).writeWav(output)
            OK
        } catch (e: IOException) {
            Log.e(TAG, "cannot write $output", e)
            WRITE_FAILED
        }
    }
}
