/*
 * Rectangle shape for the whiteboard. Touch events stretch a box from the press point to the
 * pointer, and graphRange keeps it normalized so that left ≤ right and top ≤ bottom; drawGraph
 * strokes it on a local canvas. startDraw opens a whiteboard-canvas stroke and stores its id in
 * graphId, drawOnWhiteboard forwards each point, and finishDraw ends the stroke and records the
 * box's top-left in originalPosition. initFromProperties rebuilds the same state from stored
 * properties, then shifts it by their position.
 */
package im.zego.zegowhiteboard.graph

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.view.MotionEvent
import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties
import kotlin.math.max
import kotlin.math.min

/**
 * Desc : 白板矩形
 */
class RectGraph : BaseWhiteboardGraph() {
    /**
     * The corner where the press landed; endPoint follows the pointer. moveOffset shifts both
     * points together with graphRange, so all three stay in the same space.
     */
    private var startPoint = PointF()
    private var endPoint = PointF()

    init {
        this.graphType = GraphType.RECT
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
        whiteboardCanvas.drawRect(x, y)
    }

    /**
     * Borrows the caller's paint for color and width and then restores both values, so the next
     * shape drawn with that paint is unaffected.
     */
    override fun drawGraph(canvas: Canvas, paint: Paint) {
        val orgColor = paint.color
        val orgWidth = paint.strokeWidth

        paint.color = color
        paint.strokeWidth = size
        canvas.drawRect(graphRange, paint)


        paint.color = orgColor
        paint.strokeWidth = orgWidth
    }

    override fun finishDraw(x: Int, y: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        whiteboardCanvas.endDraw()
        // Stores the final box's top-left corner in originalPosition through its two-argument set.
        originalPosition[graphRange.left] = graphRange.top
    }

    override fun startDraw(x: Int, y: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        graphId = whiteboardCanvas.beginDraw(graphType.value, x, y)
    }

    /**
     * Rejects tiny drags by requiring a diagonal longer than 40. For example, start (0,0) and end
     * (30,30) gives about 42.4 and is kept, while end (20,20) gives about 28.3 and is rejected.
     */
    override fun isValid(): Boolean {
        return Math.hypot(
            (startPoint.x - endPoint.x).toDouble(),
            (startPoint.y - endPoint.y).toDouble()
        ).toFloat() > 40
    }

    override fun onTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startPoint.set(downX, downY)
                endPoint.set(downX, downY)
                // On press the box collapses to a zero-size rectangle at the press point.
                graphRange[startPoint.x, startPoint.y, endPoint.x] = endPoint.y
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                endPoint.set(currentX, currentY)
                // min and max keep the box positive however the user drags. For example, start
                // (100,100) and end (40,60) give left 40, top 60, right 100 and bottom 100.
                graphRange.left = min(startPoint.x, endPoint.x)
                graphRange.top = min(startPoint.y, endPoint.y)
                graphRange.right = max(startPoint.x, endPoint.x)
                graphRange.bottom = max(startPoint.y, endPoint.y)
            }
        }
    }

    /**
     * Clears the points, bounds and recorded origin so that initFromProperties starts from zero.
     */
    fun reset() {
        startPoint.set(0f, 0f)
        endPoint.set(0f, 0f)
        graphRange.setEmpty()
        originalPosition.set(0f, 0f)
    }

    fun initFromProperties(properties: ZegoWhiteboardGraphicProperties, pointBegin: Point, pointEnd: Point) {
        reset()

        // Replaces the point objects instead of setting them in place, so references taken earlier
        // no longer follow this shape.
        startPoint = PointF(pointBegin.x.toFloat(), pointBegin.y.toFloat())
        endPoint = PointF(pointEnd.x.toFloat(), pointEnd.y.toFloat())
        graphRange.left = min(startPoint.x, endPoint.x)
        graphRange.top = min(startPoint.y, endPoint.y)
        graphRange.right = max(startPoint.x, endPoint.x)
        graphRange.bottom = max(startPoint.y, endPoint.y)

        // Recorded before the final offset; moveOffset does not touch originalPosition, so it
        // keeps the top-left taken from the begin and end points alone.
        originalPosition[graphRange.left] = graphRange.top

        color = properties.color()
        size = properties.size().toFloat()
        zOrder = properties.zOrder()
        // The stored position is applied last, shifting the points and bounds built above.
        moveOffset(properties.pos().x.toFloat(), properties.pos().y.toFloat())
    }
}
