/*
 * Abstract base for whiteboard shapes that keeps shared touch coordinates, a bounding rectangle,
 * style values and the id the SDK assigns. handleTouchEvent records the raw coordinates and then
 * calls the subclass hook onTouchEvent, which builds the geometry. startDraw and finishDraw
 * register the shape with the SDK canvas. drawOnWhiteboard renders on the SDK canvas, and
 * drawGraph renders on a local Android Canvas. The x and y getters give the shape's offset as the
 * distance between graphRange and originalPosition.
 */
package im.zego.zegowhiteboard.graph

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent

import com.zego.edu.whiteboard.ZegoWhiteboardCanvas

/**
 * 白板图形（笔画、形状、激光笔等）的通用定义，负责图形的绘制、移动、触摸处理以及向 SDK 同步数据的抽象。
 */
abstract class BaseWhiteboardGraph {

    enum class GraphType(val value: Int) {
        SELECTOR(0),     //选择器
        BRUSH(1),
        TEXT(2),         //文本框
        LINE(4),         //直线
        ELLIPSE(16),     //椭圆
        RECT(8),        //矩形
        LASER(128),      //激光笔
    }

    lateinit var graphType: GraphType //图形类型
    var timestamp: Long = 0L          //时间戳
    var downX = 0f
        private set
    var downY = 0f
        private set
    var currentX = 0f
        private set
    var currentY = 0f
        private set
    var lastX = 0f
        private set
    var lastY = 0f
        private set
    /**
     * Subclasses fill this from beginDraw; LaserGraph treats 0 as not yet created and skips SDK
     * calls until it is set.
     */
    var graphId: Long = 0             //图形ID
    val graphRange = RectF()          //图形范围
    /**
     * Stays -1 until a subclass's initFromProperties copies the z-order from SDK properties.
     */
    var zOrder: Int = -1               //图形层级
    var strokeWidth: Float = 2f     //图形宽度（不同类型的图形可能会有不同的定义）
    var color: Int = Color.BLACK //图形颜色
    var size: Float = 10f            //图形大小（不同类型的图形可能会有不同的定义）

    //初始位置，与graphRange的左上角对比能确定图形的偏移量，
    // 移动图形不修改此项数据，而通过SDK moveItem来通知。
    val originalPosition = PointF()

    //实时坐标偏差，通过originalPosition与graphRange.left坐标对比，来显示在白板上的实际坐标位置
    open val x: Float
        get() = graphRange.left - originalPosition.x

    /**
     * Vertical counterpart of x; for example, graphRange.top 130 with originalPosition.y 100 gives
     * y = 30.
     */
    open val y: Float
        get() = graphRange.top - originalPosition.y


    //移动偏移，仅修改本地坐标
    abstract fun moveOffset(dx: Float, dy: Float)

    //执行绘制，表现在白板上
    abstract fun drawOnWhiteboard(canvasWidth: Int, canvasHeight: Int, whiteboardCanvas: ZegoWhiteboardCanvas)

    //仅供预览页面上调用，内部执行Canvas的绘制操作
    abstract fun drawGraph(canvas: Canvas, paint: Paint)

    //处理画板的触摸数据
    fun handleTouchEvent(event: MotionEvent) {
        // currentX/currentY must be set before the hook runs, because subclasses read them inside
        // onTouchEvent.
        currentX = event.x
        currentY = event.y
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = event.x
            downY = event.y
        }

        onTouchEvent(event)
        // lastX/lastY are updated only after the hook, so during onTouchEvent they still hold the
        // previous event; for events at x = 10 then 16, the second hook sees currentX 16 and lastX
        // 10.
        lastX = currentX
        lastY = currentY
    }

    open fun onTouchEvent(event: MotionEvent) {}

    /**
     * 开始绘制，通过SDK创建图形
     */
    abstract fun startDraw(canvasWidth: Int, canvasHeight: Int, whiteboardCanvas: ZegoWhiteboardCanvas)

    /**
     * 结束绘制
     */
    abstract fun finishDraw(canvasWidth: Int, canvasHeight: Int, whiteboardCanvas: ZegoWhiteboardCanvas)

    /**
     * Each subclass applies its own minimum-size test here.
     */
    abstract fun isValid(): Boolean


    override fun toString(): String {
        return "graphType:$graphType,graphId:$graphId,graphRange:$graphRange,originalPosition:$originalPosition"
    }
}
