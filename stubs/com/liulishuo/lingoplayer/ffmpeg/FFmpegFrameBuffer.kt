// Stand-in for the player library's decoded video frame: the maker's player library and its FFmpeg
// decoder are not served by any registry. No decoder here produces frames, so nothing creates one.
package com.liulishuo.lingoplayer.ffmpeg

import java.nio.ByteBuffer

/**
 * One decoded YUV frame. [pixelFormat] 1 is I420; other values are NV12. The planes stay valid
 * until [release].
 */
class FFmpegFrameBuffer(
    val timeUs: Long,
    val width: Int,
    val height: Int,
    val pixelFormat: Int,
    val yuvPlanes: Array<ByteBuffer>,
    val yuvStrides: IntArray,
    private val onRelease: (() -> Unit)? = null
) {
    /** Hands the frame's memory back to its decoder. */
    fun release() {
        onRelease?.invoke()
    }
}
