package im.zego.zegodocs.layout

import androidx.recyclerview.widget.RecyclerView

/**
 * What RecyclerScrollForwarder passes on from the page list: each scroll step in pixels, and the
 * list coming to rest.
 */
interface ScrollListener {
    fun onScrollSettled(view: RecyclerView?)

    fun onScrollDelta(view: RecyclerView?, dx: Float, dy: Float)
}
