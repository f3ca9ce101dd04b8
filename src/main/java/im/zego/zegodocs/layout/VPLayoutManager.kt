/*
 * Places display items in a grid where each item spans as many columns as its display width, and
 * lets callers turn vertical scrolling off.
 */
package im.zego.zegodocs.layout

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

class VPLayoutManager(
    context: Context,
    spanCount: Int,
    val itemDisplayInfos: List<LayoutUtils.DisplayItem>,
    private val displayStyle: Int
) :
    GridLayoutManager(context, spanCount) {

    private var scrollEnabled = true

    init {
        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Positions index itemDisplayInfos directly, so the list must match the adapter's
            // order and count. Items share a row until their widths exceed spanCount.
            override fun getSpanSize(position: Int): Int {
                // 获取当前位置的 Item 的参数
                return itemDisplayInfos[position].displaySize.width
            }
        }
    }


    fun setScrollEnabled(enable: Boolean) {
        scrollEnabled = enable
    }

    /**
     * When scrolling is disabled, this reports no vertical scrolling no matter what the base class
     * allows.
     */
    override fun canScrollVertically() = if (scrollEnabled) super.canScrollVertically() else false

}
