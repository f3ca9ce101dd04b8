// Part of the stand-in for the maker's SoX wrapper library: no registry serves it, nor its native
// SoX build. Shared by the stand-in Concater and SoxEffect, which handle WAV/PCM in plain Kotlin.
package com.liulishuo.sox

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 16-bit PCM in memory: interleaved [samples] with their [sampleRate] and [channels], plus the
 * WAV reading, converting and writing the stand-in effects need. Only PCM WAV (8, 16, 24 or
 * 32 bits) and headerless ".pcm"/".raw" files (taken as 16 kHz mono 16-bit, the recorder's
 * default) can be read; compressed formats such as MP3 cannot.
 */
internal class PcmAudio(val samples: ShortArray, val sampleRate: Int, val channels: Int) {

    val frames: Int get() = samples.size / channels

    /** This audio with [rate] and [channelCount], resampled by linear interpolation. */
    fun convert(rate: Int, channelCount: Int): PcmAudio {
        val mapped = if (channelCount == channels) this else remix(channelCount)
        return if (rate == sampleRate) mapped else mapped.resample(rate)
    }

    private fun remix(channelCount: Int): PcmAudio {
        val out = ShortArray(frames * channelCount)
        for (f in 0 until frames) {
            if (channelCount == 1) {
                var sum = 0
                for (c in 0 until channels) sum += samples[f * channels + c]
                out[f] = (sum / channels).toShort()
            } else {
                for (c in 0 until channelCount) {
                    out[f * channelCount + c] = samples[f * channels + minOf(c, channels - 1)]
                }
            }
        }
        return PcmAudio(out, sampleRate, channelCount)
    }

    private fun resample(rate: Int): PcmAudio {
        val outFrames = (frames.toLong() * rate / sampleRate).toInt()
        val out = ShortArray(outFrames * channels)
        val step = sampleRate.toDouble() / rate
        for (f in 0 until outFrames) {
            val pos = f * step
            val i = pos.toInt()
            val frac = pos - i
            val next = minOf(i + 1, frames - 1)
            for (c in 0 until channels) {
                val a = samples[i * channels + c]
                val b = samples[next * channels + c]
                out[f * channels + c] = (a + (b - a) * frac).toInt().toShort()
            }
        }
        return PcmAudio(out, rate, channels)
    }

    /** Writes this audio to [path] as a 16-bit PCM WAV file. */
    fun writeWav(path: String) {
        val file = File(path)
        file.parentFile?.mkdirs()
        val dataBytes = samples.size * 2
        BufferedOutputStream(FileOutputStream(file)).use { out ->
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            header.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(36 + dataBytes)
            header.put("WAVE".toByteArray(Charsets.US_ASCII))
            header.put("fmt ".toByteArray(Charsets.US_ASCII)).putInt(16)
            header.putShort(1).putShort(channels.toShort()).putInt(sampleRate)
            header.putInt(sampleRate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
            header.put("data".toByteArray(Charsets.US_ASCII)).putInt(dataBytes)
            out.write(header.array())
            val data = ByteBuffer.allocate(dataBytes).order(ByteOrder.LITTLE_ENDIAN)
            data.asShortBuffer().put(samples)
            out.write(data.array())
        }
    }

    companion object {

        /** [seconds] of silence in the given format (none for a negative or zero length). */
        fun silence(seconds: Double, rate: Int, channelCount: Int): PcmAudio {
            val frames = if (seconds > 0) (seconds * rate).toInt() else 0
            return PcmAudio(ShortArray(frames * channelCount), rate, channelCount)
        }

        /** Reads [path], or null when it is missing or not in a format this class can read. */
        fun read(path: String): PcmAudio? {
            val file = File(path)
            if (!file.isFile) return null
            val bytes = file.readBytes()
            if (bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                String(bytes, 8, 4, Charsets.US_ASCII) == "WAVE"
            ) {
                return parseWav(bytes)
            }
            val name = file.name.lowercase()
            if (name.endsWith(".pcm") || name.endsWith(".raw")) {
                return PcmAudio(toShorts(bytes, 0, bytes.size, 16), 16000, 1)
            }
            return null
        }

        private fun parseWav(bytes: ByteArray): PcmAudio? {
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            var pos = 12
            var format = -1
            var channels = 0
            var rate = 0
            var bits = 0
            while (pos + 8 <= bytes.size) {
                val id = String(bytes, pos, 4, Charsets.US_ASCII)
                val size = buf.getInt(pos + 4)
                val body = pos + 8
                if (size < 0) return null
                when (id) {
                    "fmt " -> {
                        if (size < 16 || body + 16 > bytes.size) return null
                        format = buf.getShort(body).toInt() and 0xffff
                        channels = buf.getShort(body + 2).toInt()
                        rate = buf.getInt(body + 4)
                        bits = buf.getShort(body + 14).toInt()
                        if (format == 0xfffe && size >= 26 && body + 26 <= bytes.size) {
                            format = buf.getShort(body + 24).toInt() and 0xffff
                        }
                    }
                    "data" -> {
                        if (format != 1 || channels <= 0 || rate <= 0) return null
                        if (bits != 8 && bits != 16 && bits != 24 && bits != 32) return null
                        val end = minOf(bytes.size.toLong(), body.toLong() + size).toInt()
                        return PcmAudio(toShorts(bytes, body, end, bits), rate, channels)
                    }
                }
                pos = body + size + (size and 1)
            }
            return null
        }

        private fun toShorts(bytes: ByteArray, start: Int, end: Int, bits: Int): ShortArray {
            val width = bits / 8
            val count = (end - start) / width
            val out = ShortArray(count)
            for (i in 0 until count) {
                val p = start + i * width
                out[i] = when (bits) {
                    8 -> (((bytes[p].toInt() and 0xff) - 128) shl 8).toShort()
                    // Wider samples keep their two most significant bytes.
                    else -> ((bytes[p + width - 2].toInt() and 0xff) or (bytes[p + width - 1].toInt() shl 8)).toShort()
                }
            }
            return out
        }
    }
}
