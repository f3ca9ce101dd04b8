/*
 * Selection box drawn only on the local canvas. Touch events drag a rectangle from the press
 * point, graphRange keeps its normalized bounds, and drawGraph strokes the raw start-to-end box in
 * a fixed grey at width 1, with a white outline one unit further out. startDraw, drawOnWhiteboard
 * and finishDraw do nothing, so the box never reaches the whiteboard canvas.
 */
package im.zego.zegowhiteboard.graph

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.view.MotionEvent
import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import kotlin.math.max
import kotlin.math.min

/**
 * Desc : 选择框
 */
class SelectorGraph : BaseWhiteboardGraph() {
    private var startPoint: PointF = PointF()
    private var endPoint: PointF = PointF()

    companion object {
        // Shared by every selector; init copies these values into color and size.
        val selectorColor: Int = Color.parseColor("#b7bac2")
        val selectorWidth: Float = 1.0f
    }

    init {
        this.graphType = GraphType.SELECTOR
        color = selectorColor
        size = selectorWidth
    }

    override fun moveOffset(dx: Float, dy: Float) {
        startPoint.offset(dx, dy)
        endPoint.offset(dx, dy)
        graphRange.offset(dx, dy)
    }

    override fun drawOnWhiteboard(
        x: Int,
        y: Int,
        whiteboardCanvas: ZegoWhiteboardCanvas
    ) {
        //do nothing
    }

    /**
     * Draws from the raw start and end points rather than graphRange, then restores the caller's
     * paint color and width.
     */
    override fun drawGraph(canvas: Canvas, paint: Paint) {
        val orgColor = paint.color
        val orgWidth = paint.strokeWidth

        paint.color = color
        paint.strokeWidth = size
        val l = startPoint.x
        val t = startPoint.y
        val r = endPoint.x
        val b = endPoint.y
        canvas.drawRect(l, t, r, b, paint)

        // The second rectangle is one unit larger on each side and uses the same stroke width,
        // giving the grey line a white edge.
        paint.color = Color.WHITE
        canvas.drawRect(l - 1f, t - 1f, r + 1f, b + 1f, paint)

        paint.color = orgColor
        paint.strokeWidth = orgWidth
    }

    override fun finishDraw(x: Int, y: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        //do nothing
    }

    override fun startDraw(x: Int, y: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        //do nothing
    }

    /**
     * The threshold here is 10, lower than the rectangle's 40. The test is strict: a drag of (6,8)
     * has length exactly 10 and does not count.
     */
    override fun isValid(): Boolean {
        return Math.hypot(
            (startPoint.x - endPoint.x).toDouble(),
            (startPoint.y - endPoint.y).toDouble()
        ).toFloat() > 10
    }

    override fun onTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startPoint.set(downX, downY)
                endPoint.set(downX, downY)
                // On press the bounds collapse to the press point.
                graphRange[startPoint.x, startPoint.y, endPoint.x] = endPoint.y
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                endPoint.set(currentX, currentY)
                // Same min and max normalization as the rectangle, so graphRange stays ordered
                // even when the drag goes up or left.
                graphRange.left = min(startPoint.x, endPoint.x)
                graphRange.top = min(startPoint.y, endPoint.y)
                graphRange.right = max(startPoint.x, endPoint.x)
                graphRange.bottom = max(startPoint.y, endPoint.y)
            }
        }
    }
}
