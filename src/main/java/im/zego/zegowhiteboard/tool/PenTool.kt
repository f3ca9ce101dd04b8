/*
 * Pen tool that opens a new BrushGraph on ACTION_DOWN, routes each following event of the gesture
 * to it and returns it.
 */
package im.zego.zegowhiteboard.tool

import android.view.MotionEvent
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph
import im.zego.zegowhiteboard.graph.BrushGraph

class PenTool : BaseTool() {
    private var graph: BrushGraph? = null

    init {
        setToolType(1)
    }

    override fun handleTouchEvent(event: MotionEvent): BaseWhiteboardGraph? {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            graph = BrushGraph()
        }

        // An event stream that starts without ACTION_DOWN returns null until one arrives.
        graph?.handleTouchEvent(event)

        return graph
    }
}
