/*
 * Runs each recorded chunk through the shared Apm's capture stream and writes the processed
 * samples back into the same array. onStart creates the Apm through AECManager.start, and the l
 * override closes it through AECManager.stop. The render side in ApmPlayerListener therefore only
 * works between those two calls.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.engzo.lingorecorder.LingoRecorder
import com.liulishuo.sprout.utils.SproutLog
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ApmRecorderListener : LingoRecorder.OnRecordListener {
    /**
     * Holds 160 samples, so size / 2 must not exceed 160; a chunk larger than 320 bytes makes the
     * get below throw.
     */
    private val frameBuffer = ShortArray(160)

    companion object{
        private const val TAG = "ApmRecorderListener"
    }
    override fun onStart() {
        SproutLog.d(TAG, "onStart")
        AECManager.start()
    }

    override fun C(bytes: ByteArray, size: Int): ByteArray {
        AECManager.runWithApm {
            val byteBuffer = ByteBuffer.wrap(bytes, 0, size)
            byteBuffer
                .order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer()[frameBuffer, 0, size / 2]
            setStreamDelay(450)
            val ret = processCaptureStream(16000, 1, frameBuffer, 0)
            if (ret != 0) {
                SproutLog.e("ApmRecorderListener", "ProcessCaptureStream ret = $ret")
            }
            // A fresh short view starts again at offset 0, because the first view's position
            // advanced during get.
            byteBuffer
                .order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer()
                .put(frameBuffer, 0, size / 2)

        }

        // The same array is returned; when no Apm exists it still holds the unprocessed input.
        return bytes

    }

    override fun l(e: Throwable?) {
        SproutLog.d(TAG, "onStop error = $e")
        AECManager.stop()
    }


}
