package com.liulishuo.lingococos2dx.aix.media

import java.nio.ByteBuffer

/**
 * One chunk of PCM audio from a media source, with the format needed to read it.
 */
class AudioSourceInfo(
    var data: ByteBuffer,
    var sampleRate: Int,
    var channels: Int,
    var bitsPerSample: Int
)
