package im.zego.zegowhiteboard.core

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/**
 * Pinch zoom of a whiteboard: each scroll view of ScrollWhiteboardViewParent owns one and feeds it
 * the touches it gets. It keeps the zoom (1 to [MAX_SCALE]) and the offsets the board is drawn at,
 * so that the point between the fingers stays under them, lets two fingers pan the zoomed board,
 * and paints the board zoomed through [applyToCanvas]. Changes go to the [ScaleHelperListener] and
 * the [ScaleHelperAdapter] set on it.
 */
class ZegoScaleHelper(private val view: View) {

    /** Told of every change: the step factor, the board point under the fingers, and the fingers' point. */
    interface ScaleHelperListener {
        fun onScaleUpdate(scaleFactor: Float, pivotX: Float, pivotY: Float, focusX: Float, focusY: Float)
    }

    /** Start, progress and end of a pinch; override what is needed. */
    open class ScaleHelperAdapter {
        open fun onScaleStart(scaleHelper: ZegoScaleHelper) {}
        open fun onScaleEnd(scaleHelper: ZegoScaleHelper) {}
        open fun onScaleProgress(scaleHelper: ZegoScaleHelper) {}
    }

    private var factor = 1f
    private var offsetX = 0f
    private var offsetY = 0f
    private var scaling = false
    private val pan = TwoFingerPan { dx, dy, focusX, focusY ->
        offsetX += dx
        offsetY += dy
        keepBoardInView()
        notifyChange(1f, focusX, focusY)
    }
    private var listener: ScaleHelperListener? = null
    private var callback: ScaleHelperAdapter? = null

    private val detector = ScaleGestureDetector(view.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            scaling = true
            callback?.onScaleStart(this@ZegoScaleHelper)
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    fun setOnScaleListener(listener: ScaleHelperListener?) {
        this.listener = listener
    }

    fun setOnScaleCallback(callback: ScaleHelperAdapter?) {
        this.callback = callback
    }

    fun getScaleFactor(): Float = factor

    fun getScaleOffsetX(): Float = offsetX

    fun getScaleOffsetY(): Float = offsetY

    /** True from the start of a pinch until its fingers leave; the scroll views do not scroll meanwhile. */
    fun isScaling(): Boolean = scaling

    /**
     * Forgets the pan of the current gesture; with [resetScale] the board also goes back to its
     * unzoomed size, and the listener is told.
     */
    fun reset(resetScale: Boolean) {
        pan.reset()
        if (resetScale && (factor != 1f || offsetX != 0f || offsetY != 0f)) {
            val step = 1f / factor
            factor = 1f
            offsetX = 0f
            offsetY = 0f
            scaling = false
            listener?.onScaleUpdate(step, 0f, 0f, 0f, 0f)
        }
    }

    fun onScaleTouchEvent(event: MotionEvent) {
        detector.onTouchEvent(event)
    }

    /** Two fingers on a zoomed board move it by as much as their middle point moves. */
    fun onDragTouchEvent(event: MotionEvent) {
        val action = event.actionMasked
        if (event.pointerCount < 2 || action == MotionEvent.ACTION_POINTER_UP) pan.reset() else pan.onTouch(event, factor > 1f)
    }

    /** The fingers left the board: a pinch in progress ends here. */
    fun onTouchFinished() {
        pan.reset()
        if (scaling) {
            scaling = false
            callback?.onScaleEnd(this)
        }
    }

    /** Draws what follows zoomed: board point p lands at offset + factor * p. */
    fun applyToCanvas(canvas: Canvas) {
        canvas.translate(offsetX, offsetY)
        canvas.scale(factor, factor)
    }

    private fun zoomBy(step: Float, focusX: Float, focusY: Float) {
        val newFactor = (factor * step).coerceIn(1f, MAX_SCALE)
        val applied = newFactor / factor
        // Keeps the board point under the fingers where it is: focus = offset + factor * p.
        offsetX = focusX - (focusX - offsetX) * applied
        offsetY = focusY - (focusY - offsetY) * applied
        factor = newFactor
        keepBoardInView()
        notifyChange(applied, focusX, focusY)
        callback?.onScaleProgress(this)
    }

    /** The zoomed board always covers the view: no empty band shows at an edge. */
    private fun keepBoardInView() {
        offsetX = offsetX.coerceIn(view.width * (1 - factor), 0f)
        offsetY = offsetY.coerceIn(view.height * (1 - factor), 0f)
    }

    private fun notifyChange(step: Float, focusX: Float, focusY: Float) {
        listener?.onScaleUpdate(step, (focusX - offsetX) / factor, (focusY - offsetY) / factor, focusX, focusY)
    }

    companion object {
        /** The most a board can be zoomed in. */
        const val MAX_SCALE = 3f
    }
}
