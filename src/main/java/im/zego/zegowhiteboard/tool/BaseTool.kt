package im.zego.zegowhiteboard.tool

import android.view.MotionEvent
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph

/**
 * One drawing tool of the whiteboard, known by the manager's tool type code (1 pen, 4 line, 8
 * rectangle, 16 ellipse, 32 lasso, 64 eraser, 128 laser). The content view hands each touch on the
 * board to the tool of the current type, which turns it into the graph being drawn.
 */
abstract class BaseTool {

    private var type = 0

    /** The manager's tool type code this tool answers to. */
    val toolType: Int
        get() = type

    protected fun setToolType(toolType: Int) {
        type = toolType
    }

    /** Feeds one touch to the tool; returns the graph it shapes, or null when it draws none. */
    abstract fun handleTouchEvent(event: MotionEvent): BaseWhiteboardGraph?
}
