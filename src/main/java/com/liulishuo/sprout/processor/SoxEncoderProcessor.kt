package com.liulishuo.sprout.processor

import com.liulishuo.engzo.lingorecorder.processor.AudioProcessor
import com.liulishuo.engzo.lingorecorder.processor.WavProcessor

/**
 * Keeps the compressed copy of a recording that is uploaded with its score. The output path comes
 * from [generator] once per recording ([filePath]). No MP3 encoder is available to this build, so
 * the copy is written as PCM WAV (the sox stand-in reads and writes WAV only) under that path.
 */
class SoxEncoderProcessor(generator: OutputFileGenerator) : AudioProcessor {

    /** Names the file a recording is written to. */
    interface OutputFileGenerator {
        fun generateOutputFile(): String
    }

    val filePath: String = generator.generateOutputFile()

    private val writer = WavProcessor(filePath)

    override fun start() = writer.start()

    override fun A(bytes: ByteArray?, size: Int) = writer.A(bytes, size)

    override fun end() = writer.end()

    override fun release() = writer.release()

    override fun agf(): Boolean = writer.agf()
}
