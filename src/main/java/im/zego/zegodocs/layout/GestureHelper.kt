package im.zego.zegodocs.layout

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import im.zego.zegowhiteboard.core.TwoFingerPan

/**
 * Pinch zoom of a docs page list: ZoomLayout feeds it its touches in screen coordinates. A pinch
 * zooms the pages around the fingers (1 to LayoutUtils.scaleFactor), two fingers pan the zoomed
 * pages, and the result goes to the layout through ZoomLayout.applyTransform.
 */
class GestureHelper(private val layout: ZoomLayout) {

    private var scale = 1f
    private var transX = 0f
    private var transY = 0f
    private val pan = TwoFingerPan { dx, dy, _, _ ->
        transX += dx
        transY += dy
        apply()
    }

    private val detector = ScaleGestureDetector(layout.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val newScale = (scale * detector.scaleFactor).coerceIn(1f, LayoutUtils.scaleFactor)
            val applied = newScale / scale
            // The page point under the fingers stays there: focus = trans + scale * p.
            transX = detector.focusX - (detector.focusX - transX) * applied
            transY = detector.focusY - (detector.focusY - transY) * applied
            scale = newScale
            apply()
            return true
        }
    })

    /** Pinches zoom the pages. */
    fun handleScaleTouch(event: MotionEvent) {
        detector.onTouchEvent(event)
    }

    /** Two fingers on zoomed pages move them by as much as their middle point moves. */
    fun handleTouch(event: MotionEvent) {
        val action = event.actionMasked
        if (event.pointerCount < 2 || action == MotionEvent.ACTION_POINTER_UP ||
            action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
        ) pan.reset() else pan.onTouch(event, scale > 1f)
    }

    /**
     * Called before the layout's zoom is applied to its canvas. The helper draws nothing of its
     * own over the pages.
     */
    fun draw(canvas: Canvas) {
    }

    private fun apply() {
        // The zoomed pages always cover the layout: no empty band shows at an edge.
        transX = transX.coerceIn(layout.width * (1 - scale), 0f)
        transY = transY.coerceIn(layout.height * (1 - scale), 0f)
        layout.applyTransform(scale, transX, transY)
    }
}
