/*
 * Wraps child views in a zoom-and-pan transform: applyTransform builds a matrix that draws the
 * children scaled and then translated. Touch events are mapped back through the inverse matrix
 * before the children receive them. GestureHelper handles gestures and draws in untransformed
 * coordinates.
 */
package im.zego.zegodocs.layout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import im.zego.zegodocs.ZegoDocsViewImpl

class ZoomLayout : FrameLayout {
    private val zoomMatrix = Matrix()
    private val inverseMatrix = Matrix()
    private val gestureHelper = GestureHelper(this)

    internal constructor(context: Context) : super(context)

    internal constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    internal constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Calling preTranslate and then preScale applies the scale first and the translation after it:
     * with scale 2 and translation (10, 20), child point (5, 5) draws at (20, 30).
     */
    fun applyTransform(scaleFactor: Float, transX: Float, transY: Float) {
        zoomMatrix.reset()
        zoomMatrix.preTranslate(transX, transY)
        zoomMatrix.preScale(scaleFactor, scaleFactor)
        zoomMatrix.invert(inverseMatrix)
        this.invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        gestureHelper.draw(canvas)
        canvas.concat(zoomMatrix)
        super.dispatchDraw(canvas)
    }

    /**
     * The parent must be a ZegoDocsViewImpl, or the cast throws. GestureHelper gets each event
     * before transform rewrites its coordinates in place.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val docsView = parent as ZegoDocsViewImpl
        if (docsView.isDynamicPPT()) {
            gestureHelper.handleTouch(event)
            event.transform(inverseMatrix)
            // multi-touch is swallowed when scaling is disabled
            return if (!docsView.isScaleEnable && event.pointerCount > 1) {
                true
            } else super.dispatchTouchEvent(event)
        } else {
            if (docsView.isScaleEnable) {
                gestureHelper.handleScaleTouch(event)
            }
            gestureHelper.handleTouch(event)
            event.transform(inverseMatrix)
            return super.dispatchTouchEvent(event)
        }
    }
}
