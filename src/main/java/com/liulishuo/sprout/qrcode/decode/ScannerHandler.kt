package com.liulishuo.sprout.qrcode.decode

import android.os.Handler
import android.os.Message
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.liulishuo.sprout.qrcode.ScannerActivity
import com.liulishuo.sprout.qrcode.camera.CameraManager
import java.lang.ref.WeakReference

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
class ScannerHandler(
  activity: ScannerActivity,
  decodeFormats: Collection<BarcodeFormat>?,
  characterSet: String,
  private val cameraManager: CameraManager
) : Handler() {

  private val activityWeakReference = WeakReference<ScannerActivity>(activity)

  private val decodeThread = DecodeThread(
      activityWeakReference, decodeFormats!!, characterSet
  )

  /**
   * Starting in SUCCESS lets restartPreviewAndDecode() in init request the first frame.
   */
  private var state: State = State.SUCCESS

  init {
    // Must run before any frame request; the handler getter blocks until the thread's Looper is
    // ready.
    decodeThread.start()
    cameraManager.startPreview()
    restartPreviewAndDecode()
  }

  override fun handleMessage(message: Message) {
    when (message.what) {
      // decode succeeded
      1 -> {
        val rawResult = message.obj as Result
        // The activity is held weakly and may already be collected.
        if (activityWeakReference.get() != null) {
          activityWeakReference.get()!!.handleDecode(rawResult.text)
        }
      }

      // decode failed
      2 -> {
        state = State.PREVIEW
        // After a failure, the next frame is requested; after a success, none is requested, so
        // decoding stops at the first result.
        cameraManager.requestPreviewFrame(decodeThread.handler, 0)
      }

      else -> {
        // no op
      }

    }
  }

  fun quitSynchronously() {
    state = State.DONE
    // Preview stops before the quit message so no new frames reach the decode thread.
    cameraManager.stopPreview()
    // ask the decode thread to quit
    val quit = Message.obtain(decodeThread.handler, 3)
    quit.sendToTarget()
    try {
      // Wait at most half a second
      decodeThread.join(500L)
    } catch (ie: InterruptedException) {
      // ignored
    }

    // Be absolutely sure we don't send any queued up messages
    removeMessages(1)
    // Runs after the join so that results posted while the thread was stopping are dropped.
    removeMessages(2)
  }

  private fun restartPreviewAndDecode() {
    if (state == State.SUCCESS) {
      state = State.PREVIEW
      cameraManager.requestPreviewFrame(decodeThread.handler, 0)
    }
  }

  /** Where the capture stands: showing the preview, holding a result, or shutting down. */
  private enum class State {
    PREVIEW,
    SUCCESS,
    DONE
  }
}
