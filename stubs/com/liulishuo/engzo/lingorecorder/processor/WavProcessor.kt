// Stand-in for the maker's recorder library (processor.WavProcessor): no registry serves it.
// Written from the app's calls: writes the recorded PCM to a WAV file.
package com.liulishuo.engzo.lingorecorder.processor

import com.liulishuo.engzo.lingorecorder.utils.RecorderProperty
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes the recording to [filePath] as a PCM WAV file: a 44-byte RIFF header in the format of
 * [property], then the samples. The header's sizes are filled in by [end].
 */
class WavProcessor @JvmOverloads constructor(
    val filePath: String,
    private val property: RecorderProperty = RecorderProperty()
) : AudioProcessor {

    private var file: RandomAccessFile? = null
    private var dataSize = 0L

    override fun start() {
        close()
        val target = File(filePath)
        target.parentFile?.mkdirs()
        val out = RandomAccessFile(target, "rw")
        out.setLength(0)
        dataSize = 0
        out.write(header(0))
        file = out
    }

    override fun A(bytes: ByteArray?, size: Int) {
        val out = file ?: return
        if (bytes == null || size <= 0) return
        out.write(bytes, 0, minOf(size, bytes.size))
        dataSize += minOf(size, bytes.size)
    }

    override fun end() {
        val out = file ?: return
        out.seek(0)
        out.write(header(dataSize))
        close()
    }

    override fun release() {
        close()
    }

    override fun agf(): Boolean = false

    private fun close() {
        file?.close()
        file = null
    }

    private fun header(dataBytes: Long): ByteArray {
        val channels = property.agr()
        val sampleRate = property.agq()
        val bits = property.ags()
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII))
            putInt((36 + dataBytes).toInt())
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII))
            putInt(16)
            putShort(1)
            putShort(channels.toShort())
            putInt(sampleRate)
            putInt(sampleRate * channels * bits / 8)
            putShort((channels * bits / 8).toShort())
            putShort(bits.toShort())
            put("data".toByteArray(Charsets.US_ASCII))
            putInt(dataBytes.toInt())
        }.array()
    }
}
