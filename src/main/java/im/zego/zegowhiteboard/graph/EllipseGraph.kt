/*
 * Ellipse defined by two points, the drag start and the current finger position, and drawn
 * inscribed in graphRange. On DOWN both points are the touch point. MOVE, UP and CANCEL move
 * endPoint and rebuild graphRange with min/max, so dragging up or left still gives a rectangle of
 * non-negative size. initFromProperties rebuilds the same state from the SDK's begin and end
 * points, fixes originalPosition at the range corner and then shifts everything by the SDK pos.
 * isValid rejects drags whose diagonal is 40 px or less.
 */
package im.zego.zegowhiteboard.graph

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.view.MotionEvent

import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

class EllipseGraph : BaseWhiteboardGraph() {

    /**
     * These are var because initFromProperties replaces them with new PointF objects instead of
     * setting them.
     */
    private var startPoint = PointF()
    private var endPoint = PointF()

    init {
        graphType = GraphType.ELLIPSE
    }

    override fun moveOffset(dx: Float, dy: Float) {
        startPoint.offset(dx, dy)
        endPoint.offset(dx, dy)
        graphRange.offset(dx, dy)
    }

    override
    fun drawOnWhiteboard(canvasWidth: Int, canvasHeight: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        whiteboardCanvas.drawEllipse(canvasWidth, canvasHeight)
    }

    override fun drawGraph(canvas: Canvas, paint: Paint) {
        val lastColor = paint.color
        val lastWidth = paint.strokeWidth

        paint.color = color
        paint.strokeWidth = size
        // The oval fills graphRange, so only the normalised rectangle matters for drawing, not
        // which corner the drag began at.
        canvas.drawOval(graphRange, paint)

        paint.color = lastColor
        paint.strokeWidth = lastWidth
    }

    override fun onTouchEvent(event: MotionEvent) {

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startPoint.set(downX, downY)
                endPoint.set(downX, downY)
                graphRange.set(startPoint.x, startPoint.y, endPoint.x, endPoint.y)
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                endPoint.set(currentX, currentY)
                // Example: start (100,100) and end (60,150) give left 60, top 100, right 100 and
                // bottom 150.
                graphRange.left = min(startPoint.x, endPoint.x)
                graphRange.top = min(startPoint.y, endPoint.y)
                graphRange.right = max(startPoint.x, endPoint.x)
                graphRange.bottom = max(startPoint.y, endPoint.y)
            }
        }
    }

    override fun startDraw(canvasWidth: Int, canvasHeight: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        graphId = whiteboardCanvas.beginDraw(graphType.value, canvasWidth, canvasHeight)
    }

    override fun finishDraw(canvasWidth: Int, canvasHeight: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        whiteboardCanvas.endDraw()
        originalPosition.set(graphRange.left, graphRange.top)
    }

    override fun isValid(): Boolean {
        // Example: from (0,0) to (30,30) the distance is about 42.4, so the ellipse is valid; to
        // (20,20) it is about 28.3 and invalid.
        return hypot(startPoint.x - endPoint.x, startPoint.y - endPoint.y) > 40
    }

    fun reset() {
        startPoint.set(0f, 0f)
        endPoint.set(0f, 0f)
        graphRange.setEmpty()
        originalPosition.set(0f, 0f)
    }

    // 根据SDK下发的信令初始化图形形态
    fun initFromProperties(
        graphicProperties: ZegoWhiteboardGraphicProperties,
        pointBegin: Point,
        pointEnd: Point
    ) {
        reset()
        startPoint = PointF(pointBegin)
        endPoint = PointF(pointEnd)

        graphRange.left = min(startPoint.x, endPoint.x)
        graphRange.top = min(startPoint.y, endPoint.y)
        graphRange.right = max(startPoint.x, endPoint.x)
        graphRange.bottom = max(startPoint.y, endPoint.y)

        originalPosition.x = graphRange.left
        originalPosition.y = graphRange.top
        color = graphicProperties.color()
        size = graphicProperties.size().toFloat()
        zOrder = graphicProperties.zOrder()
        // The offset is applied after originalPosition is set, so x and y equal the SDK pos
        // afterwards.
        moveOffset(graphicProperties.pos().x.toFloat(), graphicProperties.pos().y.toFloat())
    }

}
