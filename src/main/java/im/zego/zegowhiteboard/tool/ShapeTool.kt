/*
 * Tool that builds a LineGraph for each gesture, creating it on ACTION_DOWN and updating it with
 * every later event.
 */
package im.zego.zegowhiteboard.tool

import android.view.MotionEvent
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph
import im.zego.zegowhiteboard.graph.LineGraph

class ShapeTool : BaseTool() {
    private var graph: LineGraph? = null

    init {
        setToolType(4)
    }

    override fun handleTouchEvent(event: MotionEvent): BaseWhiteboardGraph? {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            graph = LineGraph()
        }

        // Returns null until the first ACTION_DOWN, and the last line stays current between
        // gestures.
        graph?.handleTouchEvent(event)

        return graph
    }
}
