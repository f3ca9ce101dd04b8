/*
 * Lasso tool that starts a fresh SelectorGraph on each ACTION_DOWN, feeds the rest of the gesture
 * to it and returns the graph in progress.
 */
package im.zego.zegowhiteboard.tool

import android.view.MotionEvent
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph
import im.zego.zegowhiteboard.graph.SelectorGraph

class LassoTool : BaseTool() {
    private var graph: SelectorGraph? = null

    init {
        setToolType(32)
    }

    override fun handleTouchEvent(event: MotionEvent): BaseWhiteboardGraph? {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            graph = SelectorGraph()
        }

        // Before any ACTION_DOWN the graph is null and null is returned. Afterwards, non-down
        // events keep feeding the last graph until the next ACTION_DOWN replaces it.
        graph?.handleTouchEvent(event)

        return graph
    }
}
