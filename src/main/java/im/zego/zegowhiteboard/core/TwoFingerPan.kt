package im.zego.zegowhiteboard.core

import android.view.MotionEvent

/**
 * Follows the middle point of the fingers of a drag and hands [onMove] how far it moved on each
 * move event after the first, and where it is now. The owner decides when a drag ends ([reset]).
 * Used by the whiteboard's and the docs' pinch zoom to pan a zoomed page.
 */
class TwoFingerPan(private val onMove: (dx: Float, dy: Float, focusX: Float, focusY: Float) -> Unit) {
    private var lastFocusX = Float.NaN
    private var lastFocusY = Float.NaN

    fun reset() {
        lastFocusX = Float.NaN
        lastFocusY = Float.NaN
    }

    /** Moves only when [movable] (e.g. the page is zoomed). */
    fun onTouch(event: MotionEvent, movable: Boolean) {
        var sumX = 0f
        var sumY = 0f
        for (i in 0 until event.pointerCount) {
            sumX += event.getX(i)
            sumY += event.getY(i)
        }
        val focusX = sumX / event.pointerCount
        val focusY = sumY / event.pointerCount
        if (event.actionMasked == MotionEvent.ACTION_MOVE && !lastFocusX.isNaN() && movable) {
            onMove(focusX - lastFocusX, focusY - lastFocusY, focusX, focusY)
        }
        lastFocusX = focusX
        lastFocusY = focusY
    }
}
