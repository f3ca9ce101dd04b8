/*
 * Turns one or more virtual pages into display items sized for the display area, and tracks the
 * width and height they take. layoutPages either cuts one oversized image into tiles laid out row
 * by row, or scales each page whole. Short tile rows get a filler item, and whole pages are padded
 * through LayoutUtils. computeItemSize does the scaling on both paths. The getters return the
 * results only after layoutPages has run.
 */
package im.zego.zegodocs.layout

import android.graphics.Color
import android.graphics.Rect
import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.model.ZegoDocsVirtualPageInfo
import kotlin.math.min

class PageLayout(
    private val docType: Int,
    private val pageSize: ZegoSize,
    private val pageDisplayStyle: Int,
    private val pagesMaxWidth: Int,
    private val showMaxSize: ZegoSize,
    private val atPageBottom: Boolean
) {

    private var totalHeight = 0
        private set
    private var totalWidth = 0
        private set

    private var pageHeight = 0f


    private val items = ArrayList<LayoutUtils.DisplayItem>()

    /**
     * Tiles are kept within both limits, so no tile is larger than either one allows.
     */
    private val tileSize = min(LayoutUtils.glMaxImageSize, LayoutUtils.maxTileSize)


    fun getPageHeight(): Float {
        return pageHeight
    }

    fun setPageHeight(value: Float) {
        pageHeight = value
    }

    fun setTotalWidth(value: Int) {
        this.totalWidth = value
    }

    fun getTotalWidth(): Int {
        return totalWidth
    }


    /**
     * All state is reset first, so each call replaces the previous result instead of adding to it.
     */
    fun layoutPages(vPages: Array<ZegoDocsVirtualPageInfo>) {
        items.clear()
        totalWidth = 0
        totalHeight = 0
        pageHeight = 0f
        val largeFile = docType == 16
        // Tiling applies only when docType is 16 and the first virtual page is larger than
        // tileSize in width or height. In that case only the first page is used, and any others
        // are ignored.
        if (largeFile && (vPages[0].size.width > tileSize || vPages[0].size.height > tileSize)
        ) {
            // 超大图，将其切成多个小块（TILE）
            val vPage = vPages[0]
            // 切片在每行中的个数
            val tileWidthCount =
                if (vPage.size.width % tileSize > 0) vPage.size.width / tileSize + 1 else vPage.size.width / tileSize
            // 切片的行数
            val tileHeightCount =
                if (vPage.size.height % tileSize > 0) vPage.size.height / tileSize + 1 else vPage.size.height / tileSize
            // 最后一列切片的宽度
            val tileWidthLast = vPage.size.width % tileSize

            // The counts use ceiling division, and the last tile keeps the remainder: a width of
            // 5000 with tileSize 2048 gives 3 columns, the last 904 wide. An exact multiple leaves
            // a remainder of 0, so the last tile falls back to full size.
            val tileHeightLast = vPage.size.height % tileSize

            for (row in 0 until tileHeightCount) {
                // Each row's width is measured on its own.
                totalWidth = 0
                val currentTileHeight = if (row == tileHeightCount - 1 && tileHeightLast > 0) {
                    tileHeightLast
                } else {
                    tileSize
                }

                for (col in 0 until tileWidthCount) {
                    val currentTileWidth = if (col == tileWidthCount - 1 && tileWidthLast > 0) {
                        tileWidthLast
                    } else {
                        tileSize
                    }

                    // This rectangle is in the source image's pixels, while showSize below is the
                    // tile's scaled size on screen.
                    val imgPart = Rect(
                        col * tileSize,
                        row * tileSize,
                        col * tileSize + currentTileWidth,
                        row * tileSize + currentTileHeight
                    )

                    val destImgSize = ZegoSize(currentTileWidth, currentTileHeight)

                    val heightWidth = computeItemSize(
                        destImgSize, pageSize, pagesMaxWidth,
                        showMaxSize,
                        pageDisplayStyle
                    )

                    // pageHeight ends up as the last tile's scaled height, and that value serves
                    // as the height of the whole row for the filler and for totalHeight.
                    pageHeight = heightWidth[1]

                    val showSize = ZegoSize(heightWidth[0].toInt(), heightWidth[1].toInt())

                    totalWidth += showSize.width

                    // Tile items are never flagged as page bottom; within a row, only the filler
                    // can carry atPageBottom.
                    val item = LayoutUtils.RectItem(
                        showSize,
                        false,
                        -1,
                        vPage.virtualPageNumber,
                        imgPart
                    )

                    items.add(item)
                }
                // 宽度不足，填充空白块
                if (showMaxSize.width - totalWidth > 0) {
                    // The black filler takes whatever width the row leaves free, for example 1080
                    // minus 904 of tiles leaves 176.
                    val item = LayoutUtils.createSpaceItem(
                        showMaxSize.width - totalWidth,
                        pageHeight.toInt(),
                        atPageBottom,
                        Color.BLACK
                    )

                    items.add(item)
                }
                // Rows stack downward, so totalHeight is the sum of the row heights.
                totalHeight += pageHeight.toInt()
            }
        } else {
            for (vPage in vPages) {
                val heightWidth = computeItemSize(
                    vPage.size,
                    pageSize,
                    pagesMaxWidth,
                    showMaxSize,
                    pageDisplayStyle
                )
                // 单页相同
                pageHeight = heightWidth[1]
                // Each page overwrites pageHeight and totalHeight, so with several pages the last
                // page's height is kept, while the widths add up side by side.
                totalHeight = pageHeight.toInt()

                val showSize = ZegoSize(heightWidth[0].toInt(), heightWidth[1].toInt())
                totalWidth += showSize.width

                val item = LayoutUtils.ScaledPageItem(
                    showSize,
                    atPageBottom,
                    -1,
                    vPage.virtualPageNumber,
                    vPage.size
                )

                items.add(item)
            }

            // The item list and the summed width go to LayoutUtils, and the width it returns
            // becomes totalWidth.
            totalWidth = LayoutUtils.addHorizontalPadding(
                items,
                totalWidth,
                totalHeight,
                showMaxSize,
                atPageBottom
            )
        }
    }


    /**
     * 计算传入尺寸绘制在显示区域中的大小，返回 [宽, 高] 的 float 数组
     */
    fun computeItemSize(
        originalSize: ZegoSize,
        pageSize: ZegoSize,
        pagesMaxWidth: Int,
        maxSize: ZegoSize,
        displayStyle: Int
    ): FloatArray {
        val displayWidth: Float
        val displayHeight: Float
        // Every style other than 1 and 2 takes the else branch. A zero width or height gives NaN
        // or an infinite value here rather than an exception, because the divisions are done in
        // Float.
        when (displayStyle) {
            // 按宽度缩放
            1, 2 -> {
                // Example: a display width of 1080, pagesMaxWidth of 1920 and a 960x540 page give
                // a width of 540 and a height of 303.75. Pages at least pagesMaxWidth wide fill
                // the full 1080.
                if (originalSize.width >= pagesMaxWidth) {
                    displayWidth = maxSize.width.toFloat()
                } else {
                    displayWidth = maxSize.width.toFloat() * originalSize.width / pagesMaxWidth
                }
                displayHeight = (displayWidth * originalSize.height) / originalSize.width
            }

            // 矮于页面高度时按高度缩放，否则按宽度缩放
            else -> {
                // Content shorter than the page is scaled by its share of the page height. For
                // example, a display height of 1920, a page height of 1080 and a content height of
                // 540 give 960, and the width follows the aspect ratio.
                if (originalSize.height < pageSize.height) {
                    displayHeight = maxSize.height.toFloat() * originalSize.height / pageSize.height
                    displayWidth = displayHeight * originalSize.width / originalSize.height
                } else {
                    if (originalSize.width >= pagesMaxWidth) {
                        displayWidth = maxSize.width.toFloat()
                    } else {
                        displayWidth = maxSize.width.toFloat() * originalSize.width / pagesMaxWidth
                    }
                    displayHeight = (displayWidth * originalSize.height) / originalSize.width
                }
            }
        }
        return floatArrayOf(displayWidth, displayHeight)
    }

    fun getLayoutHeight(): Int {
        return totalHeight
    }

    fun setTotalHeight(value: Int) {
        totalHeight = value
    }

    /**
     * Returns the live list, which the next layoutPages call clears.
     */
    fun getItemList(): ArrayList<LayoutUtils.DisplayItem> {
        return items
    }
}
