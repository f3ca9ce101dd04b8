/*
 * Tool that builds an EllipseGraph for each gesture, replacing it on each ACTION_DOWN and passing
 * every event, including that down event, to the current one.
 */
package im.zego.zegowhiteboard.tool

import android.view.MotionEvent
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph
import im.zego.zegowhiteboard.graph.EllipseGraph

class StrokeTool : BaseTool() {
    private var graph: EllipseGraph? = null

    init {
        setToolType(16)
    }

    override fun handleTouchEvent(event: MotionEvent): BaseWhiteboardGraph? {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            graph = EllipseGraph()
        }

        // No ellipse exists before the first ACTION_DOWN, so earlier events return null.
        graph?.handleTouchEvent(event)

        return graph
    }
}
