/*
 * Freehand stroke held as an Android Path together with a running bounding box in graphRange. Live
 * touches and SDK replay (initFromProperties) build the path the same way. Both start with a
 * moveTo/lineTo pair on the first point. Each later step of 4 px or more on either axis adds a
 * quadTo, and smaller steps add a lineTo followed by a moveTo, while graphRange widens to include
 * every point. moveOffset shifts the path and the range together. startDraw gets graphId from
 * beginDraw, and finishDraw calls endDraw and fixes originalPosition at the range's top-left
 * corner.
 */
package im.zego.zegowhiteboard.graph

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import android.view.MotionEvent

import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class BrushGraph : BaseWhiteboardGraph() {

    /**
     * Local geometry drawn by drawGraph; bounds is scratch space that isValid fills from it.
     */
    private val path = Path()
    private val bounds = RectF()

    init {
        graphType = GraphType.BRUSH
    }

    override fun moveOffset(dx: Float, dy: Float) {
        path.offset(dx, dy)
        graphRange.offset(dx, dy)
    }


    override fun drawOnWhiteboard(canvasWidth: Int, canvasHeight: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        whiteboardCanvas.drawPath(canvasWidth, canvasHeight)
    }

    /**
     * The shared paint's colour and width are saved and restored so the next graph drawn with it
     * is unaffected; size, not strokeWidth, is used as the line width.
     */
    override fun drawGraph(canvas: Canvas, paint: Paint) {
        val lastColor = paint.color
        val lastWidth = paint.strokeWidth

        paint.color = color
        paint.strokeWidth = size
        canvas.drawPath(path, paint)

        paint.color = lastColor
        paint.strokeWidth = lastWidth
    }

    // 根据SDK下发的信令初始化图形形态
    fun initFromProperties(graphicProperties: ZegoWhiteboardGraphicProperties, points: Array<Point>) {
        // Clears any earlier path so a replay never appends to old geometry.
        reset()
        if (points.size == 1) {
            // The moveTo/lineTo pair on the same point gives the path a segment even when only one
            // point arrives.
            path.moveTo(points[0].x.toFloat(), points[0].y.toFloat())
            path.lineTo(points[0].x.toFloat(), points[0].y.toFloat())
            graphRange.set(points[0].x.toFloat(), points[0].y.toFloat(), points[0].x.toFloat(), points[0].y.toFloat())
        } else {
            val pointIter = points.iterator()
            // Both start as copies of the first point; lastPoint then follows each accepted point.
            var lastPoint = Point(points[0])
            var point = Point(points[0])
            path.moveTo(lastPoint.x.toFloat(), lastPoint.y.toFloat())
            path.lineTo(lastPoint.x.toFloat(), lastPoint.y.toFloat())
            graphRange.set(lastPoint.x.toFloat(), lastPoint.y.toFloat(), lastPoint.x.toFloat(), lastPoint.y.toFloat())
            // Skips the first element, which is already placed above.
            pointIter.next()
            while (pointIter.hasNext()) {
                point = pointIter.next()
                // Example: from (10,10) to (15,11) dx is 5, so quadTo with control (12.5,10.5)
                // ends at (15,11); from (10,10) to (12,11) the step is below 4 on both axes, so a
                // lineTo plus moveTo is added.
                if (abs(point.x - lastPoint.x) >= 4 || abs(point.y - lastPoint.y) >= 4) {
                    path.quadTo(
                        (point.x + lastPoint.x) / 2f,
                        (point.y + lastPoint.y) / 2f,
                        point.x.toFloat(),
                        point.y.toFloat()
                    )
                } else {
                    path.lineTo(point.x.toFloat(), point.y.toFloat())
                    path.moveTo(point.x.toFloat(), point.y.toFloat())
                }
                lastPoint = point
                graphRange.left = min(point.x.toFloat(), graphRange.left)
                graphRange.right = max(point.x.toFloat(), graphRange.right)
                graphRange.top = min(point.y.toFloat(), graphRange.top)
                graphRange.bottom = max(point.y.toFloat(), graphRange.bottom)
            }
        }

        // The origin is fixed before the SDK offset is applied, so afterwards x and y equal pos;
        // for example, range left 50 and pos.x 30 give graphRange.left 80 and x = 30.
        originalPosition.set(graphRange.left, graphRange.top)
        color = graphicProperties.color()
        size = graphicProperties.size().toFloat()
        zOrder = graphicProperties.zOrder()

        moveOffset(graphicProperties.pos().x.toFloat(), graphicProperties.pos().y.toFloat())
    }

    /**
     * Only DOWN and MOVE change the path; UP and other actions leave it as is.
     */
    override fun onTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                reset()
                path.moveTo(downX, downY)
                path.lineTo(downX, downY)
                graphRange.set(downX, downY, downX, downY)
            }
            MotionEvent.ACTION_MOVE -> {
                // Uses the same 4 px threshold as replay, measured against the previous event's
                // coordinates that handleTouchEvent keeps.
                if ((abs(currentX - lastX) >= 4) || (abs(currentY - lastY) >= 4)) {
                    path.quadTo((currentX + lastX) / 2, (currentY + lastY) / 2, currentX, currentY)
                } else {
                    path.lineTo(currentX, currentY)
                    path.moveTo(currentX, currentY)
                }
                graphRange.left = min(currentX, graphRange.left)
                graphRange.right = max(currentX, graphRange.right)
                graphRange.top = min(currentY, graphRange.top)
                graphRange.bottom = max(currentY, graphRange.bottom)
            }
        }
    }

    override fun startDraw(canvasWidth: Int, canvasHeight: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        // Registers the stroke type with the SDK for this canvas size and stores the returned id.
        graphId = whiteboardCanvas.beginDraw(graphType.value, canvasWidth, canvasHeight)
    }

    override fun finishDraw(canvasWidth: Int, canvasHeight: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        whiteboardCanvas.endDraw()
        // Records where the range sits when drawing ends; later moveOffset calls shift graphRange
        // away from this point, which x and y report.
        originalPosition.set(graphRange.left, graphRange.top)
    }

    fun reset() {
        path.reset()
        graphRange.setEmpty()
        originalPosition.set(0f, 0f)
    }

    /**
     * A tap without movement leaves a path with zero width and zero height, which is rejected; a
     * purely horizontal stroke has width above 0 and passes.
     */
    override fun isValid(): Boolean {
        path.computeBounds(bounds, true)
        return !(bounds.width() == 0f && bounds.height() == 0f)
    }
}
