package com.liulishuo.sprout.qrcode.camera

import android.content.Context
import android.hardware.Camera
import android.os.Handler
import android.view.SurfaceHolder

/**
 * Owns the back camera for the QR scanner: opens it onto the scanner's surface, starts and stops
 * the preview, and hands one preview frame at a time to the decode thread. A frame reaches the
 * handler given to [requestPreviewFrame] as a message with the requested `what`, the frame's
 * width in arg1, its height in arg2 and the NV21 bytes in obj.
 */
@Suppress("DEPRECATION")
class CameraManager(private val context: Context) {

    private var camera: Camera? = null
    private var previewing = false

    val isOpen: Boolean
        get() = camera != null

    /** Opens the first camera (the back one on a phone) and points its preview at [holder]. */
    @Synchronized
    fun openDriver(holder: SurfaceHolder) {
        var theCamera = camera
        if (theCamera == null) {
            theCamera = Camera.open() ?: throw IllegalStateException("No camera on this device")
            camera = theCamera
        }
        theCamera.setPreviewDisplay(holder)
        runCatching {
            val parameters = theCamera.parameters
            if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                theCamera.parameters = parameters
            }
        }
    }

    @Synchronized
    fun closeDriver() {
        stopPreview()
        camera?.release()
        camera = null
    }

    /** Called when the scanner goes away; same as [closeDriver]. */
    fun release() {
        closeDriver()
    }

    @Synchronized
    fun startPreview() {
        val theCamera = camera ?: return
        if (!previewing) {
            theCamera.startPreview()
            previewing = true
        }
    }

    @Synchronized
    fun stopPreview() {
        val theCamera = camera ?: return
        if (previewing) {
            theCamera.setOneShotPreviewCallback(null)
            theCamera.stopPreview()
            previewing = false
        }
    }

    /** Delivers the next preview frame to [handler] as message [message]; nothing without a preview. */
    @Synchronized
    fun requestPreviewFrame(handler: Handler, message: Int) {
        val theCamera = camera ?: return
        if (!previewing) return
        theCamera.setOneShotPreviewCallback { data, cam ->
            val size = runCatching { cam.parameters.previewSize }.getOrNull() ?: return@setOneShotPreviewCallback
            handler.obtainMessage(message, size.width, size.height, data).sendToTarget()
        }
    }
}
