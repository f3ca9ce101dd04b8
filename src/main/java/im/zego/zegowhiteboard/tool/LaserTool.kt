/*
 * Laser tool whose single LaserGraph is created with the tool and can be replaced only inside the
 * class. That graph receives every touch event and is returned each time, so all gestures go to
 * the same graph.
 */
package im.zego.zegowhiteboard.tool

import android.view.MotionEvent
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph
import im.zego.zegowhiteboard.graph.LaserGraph

class LaserTool : BaseTool() {
    var graph = LaserGraph()
        private set

    init {
        setToolType(128)
    }

    override fun handleTouchEvent(event: MotionEvent): BaseWhiteboardGraph? {
        graph.handleTouchEvent(event)
        return graph
    }
}
