/*
 * Builds the flat list of display items for one document page by running PageLayout over its
 * virtual pages and adding up their heights. updateLayout is the entry point: it picks an
 * effective display style, lays the pages out, then copies the items and totals into this object.
 * shiftHeight can later stretch the bottom items, and the getters return the live item list and
 * totals.
 */
package im.zego.zegodocs.layout

import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.model.ZegoDocsPageInfo

class DocLayout(
    private val docType: Int,
    private val pagesMaxWidth: Int,
    private val showMaxSize: ZegoSize,
    private val displayStyle: Int
) {
    private var totalHeight = 0

    private var heightSum = 0f

    private val items = ArrayList<LayoutUtils.DisplayItem>()

    fun getHeightSum(): Float {
        return heightSum
    }

    fun setHeightSum(value: Float) {
        heightSum = value
    }


    /**
     * Adds height to every item flagged atPageBottom and to totalHeight, but leaves heightSum
     * unchanged; a negative value shrinks them instead.
     */
    fun shiftHeight(height: Int) {
        for (e in items) {
            if (e.atPageBottom) {
                e.displaySize =
                    ZegoSize(
                        e.displaySize.width,
                        e.displaySize.height + height
                    )
            }
        }
        totalHeight += height
    }

    fun getTotalHeight(): Int {
        return totalHeight
    }

    fun setTotalHeight(value: Int) {
        totalHeight = value
    }


    fun updateLayout(pageInfo: ZegoDocsPageInfo) {
        items.clear()

        val originalSize = pageInfo.size
        val pageOrientation = pageInfo.orientation

        val vPages = pageInfo.virtualPageInfos

        // 样式 4 按页面与显示区域的宽高比换算为样式 2 或 3
        val adjustedDisplayStyle = if (displayStyle == 4) {
            val showRatio =
                showMaxSize.width.toFloat() / showMaxSize.height

            val originalRatio = originalSize.width.toFloat() / originalSize.height

            // Example: a 1080x1920 display has ratio 0.5625, and a 1920x1080 page has ratio 1.78,
            // which is wider, so style 2 is used.
            if (originalRatio > showRatio) 2
            else 3
        } else displayStyle

        val pageLayouts = ArrayList<PageLayout>()


        if (vPages != null) {
            // With orientation 0, each non-null virtual page gets its own PageLayout, and only the
            // one at the final index is marked as page bottom. Any other orientation lays all
            // virtual pages out together in one PageLayout marked as page bottom.
            if (pageOrientation == 0) {
                for ((index, vPage) in vPages.withIndex()) {
                    vPage?.let {
                        val pageLayout = PageLayout(
                            docType,
                            originalSize,
                            adjustedDisplayStyle,
                            pagesMaxWidth,
                            showMaxSize,
                            index == vPages.size - 1
                        )
                        pageLayout.layoutPages(arrayOf(it))
                        pageLayouts.add(pageLayout)
                    }
                }
            } else {
                val pageLayout = PageLayout(
                    docType,
                    originalSize,
                    adjustedDisplayStyle,
                    pagesMaxWidth,
                    showMaxSize,
                    true
                )
                pageLayout.layoutPages(vPages)
                pageLayouts.add(pageLayout)
            }
        }

        // The totals are reset here, so a null virtual page list leaves no items and zero height.
        items.clear()
        totalHeight = 0
        heightSum = 0f

        // totalHeight adds up the integer layout heights, while heightSum adds up the float page
        // heights, so the two can differ by rounding.
        for (pageLayout in pageLayouts) {
            totalHeight += pageLayout.getLayoutHeight()
            heightSum += pageLayout.getPageHeight()
            this.items.addAll(pageLayout.getItemList())
        }
    }


    fun getDisplayStyle(): Int {
        return displayStyle
    }

    fun getDocType(): Int {
        return docType
    }

    fun getItems(): ArrayList<LayoutUtils.DisplayItem> {
        return items
    }


    fun getPagesMaxWidth(): Int {
        return pagesMaxWidth
    }

    fun getShowMaxSize(): ZegoSize {
        return showMaxSize
    }
}
