/*
 * Feeds a RecyclerView from a fixed list of display items, turning page and rect items into
 * bitmap-backed image views and every other type into a split-line layout. A full bind sizes the
 * item view to the item's display size, asks the external BitmapLoader for a bitmap, then sets the
 * split line and background. A bind with any payload repeats only the bitmap step, leaving size,
 * split line and background untouched. Image views drop their bitmap when recycled.
 */
package im.zego.zegodocs.layout

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * VPAdapter 是 RecyclerView.Adapter 的子类，用于显示文档各页的条目。
 *
 * itemDisplayList 在初始化时传入。
 * needsDisplaySplitLine 表示是否需要分割线，若为 true，将会根据 [LayoutUtils.DisplayItem.atPageBottom]
 * 的值来控制是否显示分割线。
 *
 * BitmapLoader 为回调接口，在 onBindViewHolder 中通过它加载图像类型条目的位图，
 * 位图显示后通过 onBitmapBound 回调通知。
 */
class VPAdapter(
        val itemDisplayList: List<LayoutUtils.DisplayItem>,
        val needsDisplaySplitLine: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    private val tag = "VPAdapter"

    /**
     * Set from outside; while it is null every image item keeps its loading view visible, because
     * no bitmap can be obtained.
     */
    var bitmapLoader: BitmapLoader? = null

    class ImageViewHolder(val view: View) : RecyclerView.ViewHolder(view)
    class PageViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun getItemViewType(position: Int): Int {
        return itemDisplayList[position].type
    }

    override fun getItemCount(): Int = itemDisplayList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (viewType) {
            // Page and rect items get image views; every other item type gets a DefaultSplitLayout.
            LayoutUtils.ITEM_TYPE_PAGE, LayoutUtils.ITEM_TYPE_RECT -> {
                // 图像类型的条目
                val view = VPImageItemView(parent.context)
                // These MATCH_PARENT values are overwritten by resizeItemView with the item's
                // display size on every full bind.
                view.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
                ImageViewHolder(view)
            }
            else -> {
                val view = DefaultSplitLayout(parent.context)
                view.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
                PageViewHolder(view)
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Clearing the bitmap keeps a reused holder from briefly showing the previous position's
        // page and releases this view's reference to it.
        if (holder.itemView is VPImageItemView) {
            (holder.itemView as VPImageItemView).imageView.setImageBitmap(null)
        }
    }

    /**
     * Reached directly or through the payload overload when payloads are empty; all three steps
     * run here, unlike the payload path.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemDisplayInfo = getItemDisplayInfo(position)

        resizeItemView(holder, position, itemDisplayInfo)
        bindImageItem(holder, position, itemDisplayInfo)
        bindSplitLine(holder, position, itemDisplayInfo)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Any non-empty payload, whatever it contains, only reloads the bitmap for image items;
        // earlier size, split line and background stay as they were.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            bindImageItem(holder, position, getItemDisplayInfo(position))
        }
    }

    private fun bindImageItem(
            holder: RecyclerView.ViewHolder,
            position: Int,
            itemDisplayInfo: LayoutUtils.DisplayItem
    ) {
        if (itemDisplayInfo.type == LayoutUtils.ITEM_TYPE_PAGE
                || itemDisplayInfo.type == LayoutUtils.ITEM_TYPE_RECT
        ) {

            // ITEM_TYPE_PAGE must be a ScaledPageItem and ITEM_TYPE_RECT a RectItem, or the
            // cast throws.
            val vPageNumber = if (itemDisplayInfo.type == LayoutUtils.ITEM_TYPE_PAGE) {
                (itemDisplayInfo as LayoutUtils.ScaledPageItem).virtualPageNumber
            }else{
                (itemDisplayInfo as LayoutUtils.RectItem).virtualPageNumber
            }

            // rate is the item's scale; a null result, including when no loader is set, takes the
            // else branch and shows the loading view.
            val bitmap = bitmapLoader?.loadBitmap(
                    position = position,
                    vPageNumber = vPageNumber,
                    rate = itemDisplayInfo.getScale()
            )

            if (bitmap != null) {
                holder.itemView.let {
                    it as VPImageItemView
                    it.imageView.setImageBitmap(bitmap)
                    it.loadingView.visibility = View.INVISIBLE
                }
                // Fires only after a bitmap has actually been placed in the view, once per
                // successful bind.
                bitmapLoader?.onBitmapBound()
            } else {
                holder.itemView.let {
                    it as VPImageItemView
                    it.loadingView.visibility = View.VISIBLE
                }
            }
        }

    }

    private fun resizeItemView(
            holder: RecyclerView.ViewHolder,
            position: Int,
            itemDisplayInfo: LayoutUtils.DisplayItem
    ) {
        val layoutParams = holder.itemView.layoutParams
        // LayoutParams sizes are pixels; assigning the params back below makes the view request a
        // new layout.
        layoutParams.width = itemDisplayInfo.displaySize.width
        layoutParams.height = itemDisplayInfo.displaySize.height
        holder.itemView.layoutParams = layoutParams
    }

    private fun bindSplitLine(
            holder: RecyclerView.ViewHolder,
            position: Int,
            itemDisplayInfo: LayoutUtils.DisplayItem
    ) {
        holder.itemView.let {
            // Both item view classes must extend SplitLineFrameLayout or this cast throws;
            // VPImageItemView does.
            it as SplitLineFrameLayout
            // Example: with needsDisplaySplitLine false every line is hidden; with true, only
            // items whose atPageBottom is true show it. INVISIBLE keeps the line's space.
            val visibility = if (needsDisplaySplitLine && itemDisplayInfo.atPageBottom)
                View.VISIBLE
            else
                View.INVISIBLE
            it.splitLine.visibility = visibility
        }
        // Replaces the white background VPImageItemView sets in its init with the item's own
        // color.
        holder.itemView.setBackgroundColor(itemDisplayInfo.backgroundColor)
    }

    interface BitmapLoader {
        fun loadBitmap(position: Int, vPageNumber: Int, rate: Float): Bitmap?
        fun onBitmapBound()
    }

    /**
     * Indexes itemDisplayList directly, so a position outside 0 until itemCount throws.
     */
    fun getItemDisplayInfo(position: Int): LayoutUtils.DisplayItem = itemDisplayList[position]
}
