package im.zego.zegowhiteboard.core

import kotlin.math.abs

// Keeps re-posting itself while the view is still scrolling; once it has settled,
// asks the parent to restore its position if it drifted more than 5px from the touch position.
internal class ScrollSettleRunnable(private val view: ScrollWhiteboardViewParent.VerticalWhiteboardScrollView) :
    Runnable {
    override fun run() {
        val newPosition: Int = view.scrollY
        // An unchanged scrollY since the previous run means scrolling has stopped.
        if (ScrollWhiteboardViewParent.VerticalWhiteboardScrollView.getLastScrollY(view) - newPosition == 0) {
            // Drift of 5px or less from the touch position is tolerated; only larger drift
            // restores the position.
            if (abs(ScrollWhiteboardViewParent.VerticalWhiteboardScrollView.getLastTouchScrollY(view) - view.scrollY) > 5) {
                ScrollWhiteboardViewParent.restoreScrollPositionOf(
                    view.parent as ScrollWhiteboardViewParent,
                )
            }
        } else {
            // Record this position so the next run compares against it, then check again after the
            // delay.
            ScrollWhiteboardViewParent.VerticalWhiteboardScrollView.setLastScrollY(view, view.scrollY)
            view.postDelayed(
                ScrollWhiteboardViewParent.VerticalWhiteboardScrollView.getScrollerTask(view),
                ScrollWhiteboardViewParent.VerticalWhiteboardScrollView.getScrollDelay(view).toLong()
            )
        }
    }
}
