/*
 * Turns one sub file's page sizes into a fill mode, a fitted page size and a list of display
 * items, then answers offset-to-page questions for scrolling. calcPagesBasicInfo reads every
 * page's size, checks whether all pages share one aspect ratio, and picks fillMode and pageSize
 * from docType. rebuildItemDisplayInfos then builds a layout for each page with those values,
 * recording each page's start offset and first item index. pageIndexAt, pageOffset, pageHeight and
 * toPageFraction read the recorded offsets, so they give valid results only after a rebuild over
 * the same pages that set pageCount.
 */
package im.zego.zegodocs.layout

import android.util.SparseIntArray
import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.log.DocsLogger
import im.zego.zegodocs.sdk.model.ZegoDocsPageInfo

/**
 * Lays out the pages of one sub file inside outerSize. Call calcPagesBasicInfo first, because
 * rebuildItemDisplayInfos reads the fillMode, pageSize and maxPageWidth it sets.
 */
class PageLayout2(private val docFileId: String, private val docType: Int, private val outerSize: ZegoSize, private val subFileName: String) {

    /**
     * Page count from the last non-empty calcPagesBasicInfo; pageHeight uses it to recognise the
     * last page.
     */
    var pageCount = 0
        private set
    /**
     * Widest page in source units; every DocLayout receives it during a rebuild.
     */
    var maxPageWidth = 0
        private set
    /**
     * Sum of source page heights, used by the docType 16 checks and in logging.
     */
    private var totalPageHeight = 0
    /**
     * Visible viewport size, set by rebuildItemDisplayInfos.
     */
    var showSize: ZegoSize = ZegoSize.empty
        private set
    /**
     * Page size fitted into outerSize, chosen by calcPagesBasicInfo.
     */
    var pageSize: ZegoSize = ZegoSize.empty
        private set
    /**
     * Numeric mode from 1 to 5. Modes 2 and 3 are the flip modes for isFlipLayout, and mode 5
     * makes every page pageSize.height tall in contentSize.
     */
    var fillMode = 1
        private set
    /**
     * Full scrollable size: showSize.width by the summed page height.
     */
    var contentSize: ZegoSize = ZegoSize.empty
        private set
    /**
     * Items of all pages in order; rebuildItemDisplayInfos clears and refills this same list, so
     * anyone holding it sees it change.
     */
    val itemDisplayInfos = ArrayList<LayoutUtils.DisplayItem>()
    /**
     * Maps a page number relative to this sub file to the index of that page's first item in
     * itemDisplayInfos.
     */
    private val pageItemIndex = SparseIntArray()
    /**
     * Start offset of each page in order, with index 0 for page 1. The offsets ascend as long as
     * no page height is negative, which pageIndexAt's binary search relies on.
     */
    private val pageOffsets = ArrayList<Int>()

    /**
     * Gives a fractional page position. With offsets [0, 500, 1000] and a contentSize height of
     * 1500, offsetY 750 falls in page 2 and is 250 of its 500, giving 2.5; the start of page 1
     * gives 1.0.
     */
    fun toPageFraction(offsetY: Int): Float {
        val pageNumber = pageIndexAt(offsetY)
        return pageNumber + (offsetY - pageOffset(pageNumber)).toFloat() / pageHeight(pageNumber)
    }

    fun calcPagesBasicInfo(orgPageInfos: Array<ZegoDocsPageInfo>) {
        DocsLogger.info("KEY_DOCSVIEW", "calcPagesBasicInfo()", 82, this.docFileId, "orgPageInfos = " + (orgPageInfos.isEmpty()))
        // An empty array returns at once and leaves every field as it was.
        if (orgPageInfos.isEmpty()) {
            return
        }
        var pagesTotalHeight = 0
        var pagesMaxWidth = 0
        var firstPageRate = 0.0f
        var allPageRateIsSame = true
        var firstPageRateInitOK = false
        // Rates are compared after multiplying by 10000 and truncating, so 16:9 (17777) and 1.7778
        // (17778) count as different, while ratios matching to four decimals count as equal. After
        // the first mismatch, later pages skip the rate work but still feed the width maximum and
        // the height sum.
        for (pgInfo in orgPageInfos) {
            if (allPageRateIsSame) {
                val rate = pgInfo.size.width.toFloat() / pgInfo.size.height.toFloat()
                if (firstPageRateInitOK.not()) {
                    firstPageRate = rate
                    firstPageRateInitOK = true
                }
                if (allPageRateIsSame) {
                    val r1 = (rate * 10000.0f).toInt()
                    val r2 = (firstPageRate * 10000.0f).toInt()
                    if (r1 != r2) {
                        allPageRateIsSame = false
                    }
                }
            }
            pagesMaxWidth = Math.max(pgInfo.size.width, pagesMaxWidth)
            pagesTotalHeight += pgInfo.size.height
        }
        pageCount = orgPageInfos.size
        maxPageWidth = pagesMaxWidth
        totalPageHeight = pagesTotalHeight
        DocsLogger.info(
            "KEY_DOCSVIEW",
            "calcPagesBasicInfo()",
            121,
            "",
            ("docFileId:" + this.docFileId + "  subFile:" + this.subFileName + " pageCount:" + pageCount + " maxWidth:" + maxPageWidth + " firstRate:" + firstPageRate + " sameRate:" + allPageRateIsSame)
        )
        // Every branch sets both fillMode and pageSize; any unrecognised docType falls through to
        // mode 1 with pageSize equal to outerSize.
        when (this.docType) {
            2 -> {
                this.fillMode = 1
                this.pageSize = ZegoSize(this.outerSize.width, this.outerSize.height)
                DocsLogger.info(
                    "KEY_DOCSVIEW",
                    "calcPagesBasicInfo()",
                    128,
                    "",
                    ("type:doc fillup:width V-scroll")
                )
            }

            else -> {
                // Type 512 always fits the first page's ratio and uses mode 5, whether or not all
                // the rates match.
                if (this.docType == 512) {
                    this.pageSize = FitSizeFunction.fitSize(this.outerSize, firstPageRate)
                    this.fillMode = 5
                } else if (this.docType == 4) {
                    this.fillMode = 1
                    this.pageSize = ZegoSize(this.outerSize.width, this.outerSize.height)
                    DocsLogger.info(
                        "KEY_DOCSVIEW",
                        "calcPagesBasicInfo()",
                        132,
                        "",
                        ("type:xls fillup:width V-scroll")
                    )
                } else if (this.docType == 1) {
                    // With one shared ratio the page is fitted inside outerSize. For an outer size
                    // of 1920x1080 and 3:2 pages, the height limits the fit and gives 1620x1080;
                    // the width then differs from the outer width, so mode 3 is used. For an outer
                    // size of 1080x1920 the width limits the fit and mode 2 is used. Mixed ratios
                    // give mode 4 with the full outerSize.
                    if (allPageRateIsSame) {
                        this.pageSize = FitSizeFunction.fitSize(this.outerSize, firstPageRate)
                        if (this.pageSize.width != this.outerSize.width) {
                            DocsLogger.info(
                                "KEY_DOCSVIEW",
                                "calcPagesBasicInfo()",
                                161,
                                "",
                                ("type:ppt fillup:height H-flip")
                            )
                            this.fillMode = 3
                        } else {
                            DocsLogger.info(
                                "KEY_DOCSVIEW",
                                "calcPagesBasicInfo()",
                                157,
                                "",
                                ("type:ppt fillup:width H-flip")
                            )
                            this.fillMode = 2
                        }
                    } else {
                        this.fillMode = 4
                        this.pageSize = ZegoSize(this.outerSize.width, this.outerSize.height)
                        DocsLogger.info(
                            "KEY_DOCSVIEW",
                            "calcPagesBasicInfo()",
                            167,
                            "",
                            ("type:ppt fillup:undefine V-scroll why:not same rate")
                        )
                    }
                } else if (this.docType == 8) {
                    if (allPageRateIsSame) {
                        val pdfRate = firstPageRate;
                        // Only a shared ratio strictly between 1 and 2 gets a flip mode. That path
                        // returns early so the fallback below does not overwrite it, and portrait
                        // pages at about 0.71 take the fallback.
                        if (pdfRate > 1 && pdfRate < 2) {
                            this.pageSize = FitSizeFunction.fitSize(this.outerSize, firstPageRate)
                            if (this.pageSize.width != this.outerSize.width) {
                                DocsLogger.info(
                                    "KEY_DOCSVIEW",
                                    "calcPagesBasicInfo()",
                                    143,
                                    "",
                                    ("type:pdf fillup:height H-flip  why:(0.48, 1) && same rate")
                                )
                                this.fillMode = 3
                            } else {
                                DocsLogger.info(
                                    "KEY_DOCSVIEW",
                                    "calcPagesBasicInfo()",
                                    140,
                                    "",
                                    ("type:pdf fillup:width H-flip  why:(0.48, 1) && same rate")
                                )
                                this.fillMode = 2
                            }
                            return
                        }
                    }
                    this.fillMode = 1
                    this.pageSize = ZegoSize(this.outerSize.width, this.outerSize.height)
                    DocsLogger.info(
                        "KEY_DOCSVIEW",
                        "calcPagesBasicInfo()",
                        150,
                        "",
                        ("type:pdf fillup:width V-scroll")
                    )
                } else if (this.docType == 16) {
                    // Small images, where the widest is under 640 and all heights together are
                    // under 400, are fitted into a fixed 640x400 box using the widest width over
                    // the total height rather than outerSize. A 300x300 image gives ratio 1.0,
                    // below 1.6, so the result is 400x400 and mode 3.
                    if (pagesMaxWidth < 640 && pagesTotalHeight < 400) {
                        this.pageSize = FitSizeFunction.fitSize(
                            ZegoSize(640, 400),
                            maxPageWidth.toFloat() / totalPageHeight
                        )
                        if (this.pageSize.width != 640) {
                            DocsLogger.info(
                                "KEY_DOCSVIEW",
                                "calcPagesBasicInfo()",
                                184,
                                "",
                                ("type:img fillup:height why:640*400")
                            )
                            this.fillMode = 3
                        } else {
                            DocsLogger.info(
                                "KEY_DOCSVIEW",
                                "calcPagesBasicInfo()",
                                181,
                                "",
                                ("type:img fillup:width why:640*400")
                            )
                            this.fillMode = 2
                        }
                    } else if (pagesMaxWidth > 1440) {
                        this.fillMode = 1
                        this.pageSize = ZegoSize(this.outerSize.width, this.outerSize.height)
                        DocsLogger.info(
                            "KEY_DOCSVIEW",
                            "calcPagesBasicInfo()",
                            192,
                            "",
                            ("type:img fillup:width why:>1440")
                        )
                    } else if ((totalPageHeight.toFloat() / maxPageWidth.toFloat()) <= 2.2) {
                        this.pageSize = FitSizeFunction.fitSize(this.outerSize, firstPageRate)
                        if (this.pageSize.width != this.outerSize.width) {
                            DocsLogger.info(
                                "KEY_DOCSVIEW",
                                "calcPagesBasicInfo()",
                                200,
                                "",
                                ("type:img fillup:width why:<2.2")
                            )
                            this.fillMode = 3
                        } else {
                            DocsLogger.info(
                                "KEY_DOCSVIEW",
                                "calcPagesBasicInfo()",
                                197,
                                "",
                                ("type:img fillup:width why:<2.2")
                            )
                            this.fillMode = 2
                        }
                    } else {
                        this.fillMode = 1
                        this.pageSize = ZegoSize(this.outerSize.width, this.outerSize.height)
                        DocsLogger.info(
                            "KEY_DOCSVIEW",
                            "calcPagesBasicInfo()",
                            206,
                            "",
                            ("type:img fillup:width")
                        )
                    }
                } else {
                    this.fillMode = 1
                    this.pageSize = ZegoSize(this.outerSize.width, this.outerSize.height)
                    DocsLogger.info(
                        "KEY_DOCSVIEW",
                        "calcPagesBasicInfo()",
                        211,
                        "",
                        ("type:other(" + this.docType + ") fillup:width V-scroll")
                    )
                }
            }

        }
    }

    /**
     * Must follow calcPagesBasicInfo for the same pages, because each DocLayout is built from
     * maxPageWidth and fillMode, and showSize is built from pageSize. Subtracting preFileTotalSize
     * makes page numbers local to this sub file, so with preFileTotalSize 10 the global page 11
     * becomes page 1 here.
     */
    fun rebuildItemDisplayInfos(
        preFileTotalSize: Int,
        pageInfos: Array<ZegoDocsPageInfo>,
        showMaxSize: ZegoSize
    ) {
        this.pageOffsets.clear()
        this.pageItemIndex.clear()
        this.itemDisplayInfos.clear()
        val spaceTempList: MutableList<LayoutUtils.DisplayItem> = ArrayList()

        var sumOffsetY = 0.0f
        var offsetY = 0

        for (pgInfo in pageInfos) {
            // The offset is recorded before this page's height is added, so it is the page's
            // start.
            this.pageOffsets.add(offsetY)
            this.pageItemIndex.put(pgInfo.pageNumber - preFileTotalSize, itemDisplayInfos.size)
            spaceTempList.clear()

            // A new DocLayout is created for each page, and each gets the same width, show size
            // and mode.
            val docLayout = DocLayout(this.docType, maxPageWidth, showMaxSize, fillMode)
            docLayout.updateLayout(pgInfo)

            itemDisplayInfos.addAll(docLayout.getItems())
            // Keeps whole-pixel page heights from drifting below the exact sum: bias is the
            // running getHeightSum total minus the running getTotalHeight total, including this
            // page. If every page had a heightSum of 100.4 and a totalHeight of 100, bias would be
            // 0.4, then 0.8, then 1.2 on the third page, which is shifted by 1.
            val bias = sumOffsetY + docLayout.getHeightSum() - offsetY - docLayout.getTotalHeight()
            if (bias >= 1.0f) {
                docLayout.shiftHeight(bias.toInt())
            }
            offsetY += docLayout.getTotalHeight()
            sumOffsetY += docLayout.getHeightSum()
        }

        // Mode 5 ignores the per-page layout heights and stacks one pageSize.height per page, so
        // 10 pages at 607 give 6070.
        val contentHeight = if (fillMode == 5) {
            pageSize.height * pageInfos.size
        } else {
            offsetY
        }

        // Modes 1, 2 and 5 clip the visible height to the content when the content is shorter:
        // content of 1821 under a page of 1920 gives a showSize height of 1821. A content height
        // of 0 keeps pageSize.height. Modes 3 and 4 always show the full pageSize.
        showSize = if (this.fillMode == 2 || this.fillMode == 1 || this.fillMode == 5) {
            ZegoSize(
                this.pageSize.width,
                if (contentHeight == 0) this.pageSize.height else Math.min(
                    contentHeight,
                    this.pageSize.height
                )
            )
        } else {
            this.pageSize
        }

        // With no content height, contentSize falls back to showSize, whose height in that case is
        // pageSize.height in every mode.
        this.contentSize = ZegoSize(
            this.showSize.width, if (contentHeight == 0) {
                this.showSize.height
            } else {
                contentHeight
            }
        )

        DocsLogger.info(
            "KEY_DOCSVIEW",
            "rebuildItemDisplayInfos()",
            266,
            "",
            ("showSize:" + this.showSize.width + " * " + this.showSize.height + ",docFileId:" + this.docFileId + ",pagesOrgSize:" + this.maxPageWidth + " * " + this.totalPageHeight + ",contentSize:" + this.contentSize.width + " * " +
                    this.contentSize.height)
        )
    }

    /**
     * Returns a 1-based page number. An exact hit at index i gives i + 1, and a miss gives the
     * insertion point, which is the number of pages that start before offsetY. With offsets [0,
     * 500, 1000], offsetY 0 gives 1, 500 gives 2 and 700 gives 2. Expects a built offset list and
     * an offsetY no lower than the first offset.
     */
    fun pageIndexAt(offsetY: Int): Int {
        return Math.abs(pageOffsets.binarySearch(offsetY) + 1)
    }

    /**
     * Height is the gap to the next page's start, or for the last page (pageNumber equal to
     * pageCount) the gap to contentSize.height; pageCount must match the number of recorded
     * offsets.
     */
    fun pageHeight(pageNumber: Int): Int {
        return (if (pageNumber == pageCount) contentSize.height else pageOffset(pageNumber + 1)) - pageOffset(
            pageNumber
        )
    }

    /**
     * pageNumber is 1-based, so page 1 reads index 0; any number outside 1 to the offset count
     * throws IndexOutOfBoundsException.
     */
    fun pageOffset(pageNumber: Int): Int {
        return pageOffsets[pageNumber - 1]
    }

    /**
     * Returns 0 for a page that was never recorded, which is the same as the first page's index.
     */
    fun itemIndexOfPage(pageNumber: Int): Int {
        return pageItemIndex.get(pageNumber, 0)
    }

    /**
     * A flip layout needs more than one page and fill mode 2 or 3; a single page in those modes
     * does not count as flipping.
     */
    val isFlipLayout: Boolean
        get() = this.pageCount > 1 && (this.fillMode == 2 || this.fillMode == 3)
}
