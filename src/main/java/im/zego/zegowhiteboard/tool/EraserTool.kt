/*
 * Registers an eraser tool type that produces no graph from touch input. It also supplies a static
 * hit test that widens the target area of thin or short rectangles.
 */
package im.zego.zegowhiteboard.tool

import android.graphics.RectF
import android.view.MotionEvent
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph

class EraserTool : BaseTool() {
    init {
        setToolType(64)
    }

    override fun handleTouchEvent(event: MotionEvent): BaseWhiteboardGraph? {
        // Touch input never yields a graph for this tool.
        return null
    }

    companion object {
        // Rects narrower or shorter than the padding are hit-tested with a padded margin
        fun hitTest(rect: RectF, event: MotionEvent): Boolean {
            val padding = 20f
            // One small dimension is enough to pad both axes by 20 on every side. For rect
            // (0,0,10,100), a point at x=25 hits and one at x=30 misses, because the right edge is
            // exclusive.
            if (rect.width() < padding || rect.height() < padding) {
                return event.x >= rect.left - padding
                        && event.x < rect.right + padding
                        && event.y >= rect.top - padding
                        && event.y < rect.bottom + padding
            }
            // Larger rects use RectF.contains, which includes the left and top edges but not the
            // right and bottom.
            return rect.contains(event.x, event.y)
        }
    }
}
