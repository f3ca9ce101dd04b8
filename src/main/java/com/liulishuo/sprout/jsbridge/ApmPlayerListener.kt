/*
 * Feeds audio written by the player into the shared Apm's render stream in 10 ms frames. Each call
 * puts the bytes left over from the previous call in front of the new bytes, cuts the result into
 * whole frames, and decodes each frame as little-endian shorts for processRenderStream. The
 * remainder is kept for the next call, and the played bytes are only read, never changed. When no
 * Apm exists the whole block is skipped and the leftover state stays as it was.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.lingoplayer.AudioSinkBytesWrittenListener
import com.liulishuo.sprout.utils.SproutLog
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ApmPlayerListener : AudioSinkBytesWrittenListener{
    private var byteBuffer :ByteArray?= null
    private var shortBuffer: ShortArray? = null
    /**
     * Count of valid bytes at the start of mixBuffer, carried over to the next call.
     */
    private var leftoverBytes: Int = 0
    private var mixBuffer: ByteArray? = null

    override fun a(sampleRate: Int, channelCount: Int, inputBuffer: ByteArray, bytesWritten: Int) {
        AECManager.runWithApmSync {
            var inputBuffer = inputBuffer
            var size = bytesWritten
            // mixBuffer must be copied out here, before it is overwritten with this call's
            // remainder below.
            if (leftoverBytes > 0) {
                val newByteBuffer = ensureByteBuffer(leftoverBytes + size)
                System.arraycopy(ensureMixBuffer(leftoverBytes), 0, newByteBuffer, 0, leftoverBytes)
                System.arraycopy(inputBuffer, 0, newByteBuffer, leftoverBytes, size)
                inputBuffer = newByteBuffer
                size += leftoverBytes
            }
            // bytes in one 10 ms frame of 16-bit PCM
            val frameLength = (sampleRate * 10 / 1000) * 2 * channelCount
            val shortFrameLength = frameLength / 2
            val shortBuffer = ensureShortBuffer(shortFrameLength)
            // At 48000 Hz stereo, frameLength is 1920: 5000 bytes give 2 frames and 1160 leftover
            // bytes, and the next 5000 bytes combine to 6160, giving 3 frames and 400 leftover.
            val frameCount = size / frameLength
            for (index in 0 until frameCount) {
                val byteBuffer = ByteBuffer.wrap(
                    inputBuffer, index * frameLength, frameLength
                )
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortBuffer, 0, shortFrameLength)
                val ret = processRenderStream(sampleRate, channelCount, shortBuffer, 0)
                if (ret != 0) {
                    SproutLog.e("ApmPlayerListener", "ProcessRenderStream ret = $ret")
                }
            }
            // keep the bytes of an incomplete frame for the next call
            leftoverBytes = size - frameCount * frameLength
            val mixBuffer = ensureMixBuffer(leftoverBytes)
            System.arraycopy(
                inputBuffer,
                size - leftoverBytes,
                mixBuffer,
                0,
                leftoverBytes
            )
        }
    }



    /**
     * Reuses the array when it is large enough, else allocates exactly minSize and keeps it, so
     * arrays only grow; the two helpers below follow the same rule.
     */
    private fun ensureMixBuffer(minSize: Int): ByteArray = (mixBuffer?.let { buffer ->
        if (buffer.size < minSize) {
            ByteArray(minSize).also { mixBuffer = it }
        } else {
            buffer
        }
    } ?: run {
        ByteArray(minSize).also { mixBuffer = it }
    })

    private fun ensureByteBuffer(minSize: Int): ByteArray = (byteBuffer?.let { buffer ->
        if (buffer.size < minSize) {
            ByteArray(minSize).also { byteBuffer = it }
        } else {
            buffer
        }
    } ?: run {
        ByteArray(minSize).also { byteBuffer = it }
    })

    private fun ensureShortBuffer(minSize: Int): ShortArray = (shortBuffer?.let { buffer ->
        if (buffer.size < minSize) {
            ShortArray(minSize).also { shortBuffer = it }
        } else {
            buffer
        }
    } ?: run {
        ShortArray(minSize).also { shortBuffer = it }
    })


}
