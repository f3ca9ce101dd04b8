/*
 * Tool that builds a RectGraph for each gesture: ACTION_DOWN creates it, and each event, the down
 * event included, updates it before it is returned.
 */
package im.zego.zegowhiteboard.tool

import android.view.MotionEvent
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph
import im.zego.zegowhiteboard.graph.RectGraph

class TextTool : BaseTool() {
    private var graph: RectGraph? = null

    init {
        setToolType(8)
    }

    override fun handleTouchEvent(event: MotionEvent): BaseWhiteboardGraph? {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            graph = RectGraph()
        }

        // Events before any ACTION_DOWN reach no graph and return null.
        graph?.handleTouchEvent(event)

        return graph
    }
}
