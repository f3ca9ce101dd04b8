/*
 * Adapts RecyclerView scroll callbacks to the ScrollListener interface, reporting each move to
 * idle as a settle and each scroll step as float deltas.
 */
package im.zego.zegodocs.layout

import androidx.recyclerview.widget.RecyclerView

/**
 * A scroll listener that forwards scroll events to a settable listener.
 */
class RecyclerScrollForwarder : RecyclerView.OnScrollListener() {
  private var listener: ScrollListener? = null

  fun setListener(listener: ScrollListener?) {
    this.listener = listener
  }

  override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
    super.onScrollStateChanged(recyclerView, newState)
    // Only the change to idle is forwarded; dragging and settling states are ignored.
    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
      listener?.onScrollSettled(recyclerView)
    }
  }

  override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
    super.onScrolled(recyclerView, dx, dy)
    listener?.onScrollDelta(recyclerView, dx.toFloat() * 1.0f, dy.toFloat() * 1.0f)
  }
}
