package com.liulishuo.sprout.qrcode.decode

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.liulishuo.sprout.qrcode.ScannerActivity
import java.lang.ref.WeakReference

/**
 * Runs on the decode thread: decodes one camera preview frame (message 0: NV21 bytes in obj,
 * width in arg1, height in arg2) with zxing and tells the scanner's handler 1 (obj = the Result)
 * or 2 (nothing found); message 3 ends the thread's loop.
 */
class DecodeHandler(
    private val activityWeakReference: WeakReference<ScannerActivity>,
    hints: Map<DecodeHintType, Any>
) : Handler(Looper.myLooper()!!) {

    private val reader = MultiFormatReader().apply { setHints(hints) }
    private var running = true

    override fun handleMessage(message: Message) {
        if (!running) return
        when (message.what) {
            0 -> decode(message.obj as? ByteArray, message.arg1, message.arg2)
            3 -> {
                running = false
                Looper.myLooper()?.quit()
            }
        }
    }

    private fun decode(data: ByteArray?, width: Int, height: Int) {
        val target = activityWeakReference.get()?.getHandler() ?: return
        val result = if (data == null || width <= 0 || height <= 0) null else try {
            val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        } finally {
            reader.reset()
        }
        if (result != null) {
            Message.obtain(target, 1, result).sendToTarget()
        } else {
            Message.obtain(target, 2).sendToTarget()
        }
    }
}
