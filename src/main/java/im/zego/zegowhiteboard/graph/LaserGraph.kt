/*
 * Laser pointer drawn as a single point: an outer circle in outerColor with a blur filter, then an
 * inner circle in color. It is registered with the SDK once and then repositioned with moveItem
 * rather than drawn again. graphId 0 means not yet registered, and setPosition, moveBy and
 * drawOnWhiteboard do nothing until it is set. The x and y getters measure position against
 * originalPosition instead of graphRange. startDraw creates the item on the first call and only
 * moves it afterwards. finishDraw does nothing.
 */
package im.zego.zegowhiteboard.graph

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.view.MotionEvent

import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties

import im.zego.zegowhiteboard.utils.Logger

class LaserGraph : BaseWhiteboardGraph() {

    val position = PointF() //当前激光的位置

    private val tag = "LaserGraph"

    var radius = 20f //激光的半径

    private var blurMaskFilter: BlurMaskFilter? = null

    private val outerColor = Color.parseColor("#ff907f") //激光外圈颜色

    init {
        graphType = GraphType.LASER
        color = Color.parseColor("#ff4e33")
        // initFromProperties overwrites this with the SDK z-order.
        zOrder = Color.parseColor("#ff907f")
    }

    /**
     * graphRange is a square of side size centred on position; for example, position (100,100)
     * with size 10 gives 95..105 on both axes. Drawing uses radius instead.
     */
    private fun updateRange() {
        graphRange.left = position.x - size / 2
        graphRange.right = position.x + size / 2
        graphRange.top = position.y - size / 2
        graphRange.bottom = position.y + size / 2
    }

    /**
     * Overrides the base rule so the offset follows the laser's point rather than the range
     * corner.
     */
    override val x: Float
        get() = position.x - originalPosition.x

    override val y: Float
        get() = position.y - originalPosition.y

    //移动偏移，仅修改本地坐标
    override fun moveOffset(dx: Float, dy: Float) {
        position.offset(dx, dy)
        updateRange()
    }

    /**
     * Sets an absolute position, then sends the offset to the SDK truncated to Int; for example,
     * an x of 15.7 is sent as 15.
     */
    fun setPosition(x: Float, y: Float, whiteboardCanvas: ZegoWhiteboardCanvas) {
        if (graphId != 0L) {
            position.set(x, y)
            updateRange()
            whiteboardCanvas.moveItem(graphId, this.x.toInt(), this.y.toInt())
        }
    }

    //偏移激光位置并同步到SDK
    fun moveBy(dx: Float, dy: Float, whiteboardCanvas: ZegoWhiteboardCanvas) {
        // Relative counterpart of setPosition, guarded by the same graphId check.
        if (graphId != 0L) {
            moveOffset(dx, dy)
            whiteboardCanvas.moveItem(graphId, this.x.toInt(), this.y.toInt())
        }
    }

    override fun drawOnWhiteboard(canvasWidth: Int, canvasHeight: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        if (graphId != 0L) {
            whiteboardCanvas.moveItem(graphId, this.x.toInt(), this.y.toInt())
        }
    }

    override fun drawGraph(canvas: Canvas, paint: Paint) {
        val lastColor = paint.color
        val lastWidth = paint.strokeWidth

        if (null == blurMaskFilter) {
            // The filter is built once from the radius at first draw; changing radius later does
            // not rebuild it. For example, radius 20 gives a blur of 5.
            blurMaskFilter = BlurMaskFilter(radius / 4, BlurMaskFilter.Blur.SOLID)
        }

        paint.color = outerColor
        paint.style = Paint.Style.FILL
        paint.strokeWidth = strokeWidth
        paint.maskFilter = blurMaskFilter
        canvas.drawCircle(position.x, position.y, radius, paint)
        paint.color = color
        // The inner circle is smaller by strokeWidth, leaving a ring in the outer colour.
        // Example: 20 - 2 = 18.
        canvas.drawCircle(position.x, position.y, radius - strokeWidth, paint)
        paint.style = Paint.Style.STROKE

        paint.strokeWidth = lastWidth
        paint.maskFilter = null
        paint.color = lastColor
    }

    /**
     * Goes through setPosition, so it only has an effect once the item has an id.
     */
    fun hide(whiteboardCanvas: ZegoWhiteboardCanvas) {
        setPosition(-100f, -100f, whiteboardCanvas)
    }

    override fun onTouchEvent(event: MotionEvent) {
        // Every touch action, including DOWN and UP, simply places the laser at the current point.
        position.set(currentX, currentY)
        updateRange()
    }

    override fun startDraw(canvasWidth: Int, canvasHeight: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        Logger.d(tag, "startSDKDraw,beginDraw,graphId:$graphId")
        // The first call creates the item with beginDraw and closes it at once with endDraw,
        // making originalPosition the canvas width and height; later calls only move the existing
        // item.
        if (graphId == 0L) {
            graphId = whiteboardCanvas.beginDraw(graphType.value, canvasWidth, canvasHeight)
            originalPosition.set(canvasWidth.toFloat(), canvasHeight.toFloat())
            whiteboardCanvas.endDraw()
        } else {
            whiteboardCanvas.moveItem(graphId, x.toInt(), y.toInt())
        }
    }

    override fun finishDraw(canvasWidth: Int, canvasHeight: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
    }

    /**
     * Every laser counts as valid regardless of where it is.
     */
    override fun isValid(): Boolean = true

    // 根据SDK下发的信令初始化图形形态
    fun initFromProperties(graphicProperties: ZegoWhiteboardGraphicProperties, point: Point) {
        // The origin is set to the given point before the SDK pos is applied, so x and y equal pos
        // afterwards; colour and size keep their current values.
        position.set(point.x.toFloat(), point.y.toFloat())
        updateRange()
        originalPosition.x = point.x.toFloat()
        originalPosition.y = point.y.toFloat()
        zOrder = graphicProperties.zOrder()
        moveOffset(graphicProperties.pos().x.toFloat(), graphicProperties.pos().y.toFloat())
    }

    fun drawOnce(whiteboardCanvas: ZegoWhiteboardCanvas) {
        graphId = 0
        // Creates a fresh SDK item and replaces the old id, then sets the origin to the current
        // position so x and y start at 0.
        graphId = whiteboardCanvas.beginDraw(graphType.value, position.x.toInt(), position.y.toInt())
        originalPosition.set(position.x, position.y)
        whiteboardCanvas.endDraw()
    }
}
