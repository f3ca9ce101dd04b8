// Stand-in for the maker's SoX wrapper library (SoxEffect): no registry serves it, nor its native
// SoX build. Written from the app's calls; mixing of WAV/PCM is done in plain Kotlin.
package com.liulishuo.sox

import android.util.Log
import java.io.IOException

/**
 * Audio effects the dubbing feature uses.
 */
object SoxEffect {

    private const val TAG = "SoxEffect"
    private const val OK = 0
    private const val BAD_ARGUMENTS = 1
    private const val UNREADABLE_INPUT = 2
    private const val WRITE_FAILED = 3

    /**
     * Mixes each of [voices] into the background track [background] and writes the result to
     * [output]. Voice i starts at `starts[i]` seconds and is cut at `ends[i]` seconds; voices are
     * converted (resampled, remixed) to the background's format and added to it with clipping.
     * The output is as long as the background, or longer where a voice runs past its end.
     * Inputs must be PCM WAV or headerless PCM (see [PcmAudio]); the output is 16-bit PCM WAV.
     * Returns 0 on success, otherwise 1 bad arguments, 2 an input that is missing or not WAV/PCM,
     * 3 the output could not be written.
     */
    @JvmStatic
    fun mixWithResample(
        background: String,
        output: String,
        voices: Array<String>,
        starts: DoubleArray,
        ends: DoubleArray
    ): Int {
        if (starts.size < voices.size || ends.size < voices.size) return BAD_ARGUMENTS
        val bgm = PcmAudio.read(background) ?: return unreadable(background)
        val rate = bgm.sampleRate
        val channels = bgm.channels
        val placed = ArrayList<Pair<Int, PcmAudio>>()
        var totalFrames = bgm.frames
        for ((i, path) in voices.withIndex()) {
            val voice = (PcmAudio.read(path) ?: return unreadable(path)).convert(rate, channels)
            val startFrame = (starts[i].coerceAtLeast(0.0) * rate).toInt()
            val endFrame = (ends[i] * rate).toInt()
            val frames = minOf(voice.frames, endFrame - startFrame + 1).coerceAtLeast(0)
            placed.add(startFrame to PcmAudio(voice.samples.copyOf(frames * channels), rate, channels))
            totalFrames = maxOf(totalFrames, startFrame + frames)
        }
        val mix = IntArray(totalFrames * channels)
        for (j in bgm.samples.indices) mix[j] = bgm.samples[j].toInt()
        for ((startFrame, voice) in placed) {
            val base = startFrame * channels
            for (j in voice.samples.indices) mix[base + j] = mix[base + j] + voice.samples[j].toInt()
        }
        val out = ShortArray(mix.size) { mix[it].coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort() }
        return try {
            PcmAudio(out, rate, channels).writeWav(output)
            OK
        } catch (e: IOException) {
            Log.e(TAG, "cannot write $output", e)
            WRITE_FAILED
        }
    }

    private fun unreadable(path: String): Int {
        Log.e(TAG, "cannot read $path: only WAV/PCM is supported")
        return UNREADABLE_INPUT
    }
}
