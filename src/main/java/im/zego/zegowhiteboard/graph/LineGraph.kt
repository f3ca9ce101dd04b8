/*
 * Straight line defined by a start point and an end point, with graphRange kept as their
 * normalised bounding box. On DOWN both points are the touch point, and MOVE, UP and CANCEL move
 * only endPoint. initFromProperties rebuilds the same state from the SDK's begin and end points,
 * fixes originalPosition at the range corner and then shifts everything by the SDK pos. isValid
 * accepts only lines longer than 10 px. startDraw gets graphId from beginDraw, and finishDraw
 * calls endDraw and records originalPosition.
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

class LineGraph : BaseWhiteboardGraph() {

    /**
     * These are var because initFromProperties replaces them with new PointF objects.
     */
    private var startPoint = PointF()
    private var endPoint = PointF()

    init {
        graphType = GraphType.LINE
    }


    override fun moveOffset(dx: Float, dy: Float) {
        startPoint.offset(dx, dy)
        endPoint.offset(dx, dy)
        graphRange.offset(dx, dy)
    }

    override
    fun drawOnWhiteboard(canvasWidth: Int, canvasHeight: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        whiteboardCanvas.drawLine(canvasWidth, canvasHeight)
    }

    override fun drawGraph(canvas: Canvas, paint: Paint) {
        val lastColor = paint.color
        val lastWidth = paint.strokeWidth

        paint.color = color
        paint.strokeWidth = size
        // Draws between the real endpoints rather than the range corners, so the line's direction
        // is kept.
        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint)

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
                // min/max keep the range non-negative when the drag goes up or left; for example,
                // start (50,50) and end (20,80) give left 20, top 50, right 50 and bottom 80.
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
        // Fixes the range corner at end of drawing so later moveOffset shifts show up in x and y.
        originalPosition.set(graphRange.left, graphRange.top)
    }

    override fun isValid(): Boolean {
        // Example: from (0,0) to (6,8) the length is exactly 10, which is not above 10, so the
        // line is invalid.
        return hypot(startPoint.x - endPoint.x, startPoint.y - endPoint.y) > 10
    }

    fun reset() {
        startPoint.set(0f, 0f)
        endPoint.set(0f, 0f)
        graphRange.setEmpty()
        originalPosition.set(0f, 0f)
        // Unlike the other shapes' reset, this also clears timestamp.
        timestamp = 0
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
        // The offset comes after originalPosition is set, so x and y equal the SDK pos afterwards.
        moveOffset(graphicProperties.pos().x.toFloat(), graphicProperties.pos().y.toFloat())
    }

}
