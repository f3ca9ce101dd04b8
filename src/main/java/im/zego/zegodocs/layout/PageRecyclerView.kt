/*
 * Extends RecyclerView to keep its own running vertical and horizontal scroll offsets for a paged
 * document and to drive programmatic scrolls to a page or to a pixel offset. The offsets grow from
 * onScrolled deltas delivered through a RecyclerScrollForwarder, so attachScrollListener must be
 * called for tracking to work. setLayoutSubFile must also supply the PageLayout2 that maps offsets
 * to pages and items. A scroll within the current page uses scrollBy and sets flipPending, while a
 * jump to another page uses scrollToPositionWithOffset and sets scrollingToPage, which pauses
 * delta tracking. Completion is picked up by the next delta or by a ViewTreeObserver
 * scroll-changed callback, and the pending listener is told once.
 */
package im.zego.zegodocs.layout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import im.zego.zegodocs.IZegoDocsViewScrollCompleteListener

open class PageRecyclerView : RecyclerView {
    interface ScrollFinishCallback {
        fun onFinish(isScrollFinish: Boolean)
    }

    private val logTag = "VPRecyclerView"
    /**
     * Kept so onDetachedFromWindow can remove the same tree-observer listener that
     * onAttachedToWindow registered.
     */
    var mVTOOnScrollChangedCallback: ViewTreeObserver.OnScrollChangedListener? = null
    private var layoutSubFile: PageLayout2? = null
    /**
     * Set by the fling listener and cleared when scrolling settles.
     */
    private var pendingScroll = false
    /**
     * Vertical offset recorded at the last settle, which onScrollSettled compares against to
     * decide whether a finished scroll actually moved.
     */
    private var lastVerticalOffset = 0f
    /**
     * Starts at 0 and adds every tracked onScrolled dy, but is overwritten with targetOffset when
     * a programmatic scroll completes.
     */
    internal var mVerticalScrollOffset = 0f
    internal val verticalScrollOffset: Float
        get() = mVerticalScrollOffset
    internal var mHorizontalScrollOffset = 0f
    internal val horizontalScrollOffset: Float
        get() = mHorizontalScrollOffset
    /**
     * True while a scrollToPositionWithOffset jump is in flight; while it is set, delta and settle
     * events are ignored.
     */
    private var scrollingToPage = false
    /**
     * True after a same-page scrollBy, until the next delta or tree-observer callback reports
     * completion.
     */
    private var flipPending = false
    /**
     * Value the tracked vertical offset is set to when a programmatic scroll completes, since the
     * deltas of a jump are skipped.
     */
    private var targetOffset = 0
    /**
     * Listener of the pending programmatic scroll; it is nulled before being invoked, so it fires
     * at most once.
     */
    private var scrollCompleteListener: IZegoDocsViewScrollCompleteListener? = null
    /**
     * Gets onFinish(false) on every tracked delta, and onFinish(true) when a settle follows real
     * vertical movement.
     */
    internal var docScrollDefaultCallback: ScrollFinishCallback? = null


    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

    }

    internal fun setLayoutSubFile(layoutSubFile: PageLayout2?) {
        this.layoutSubFile = layoutSubFile
    }

    private var viewCache: HashMap<Int, View>? = null
    /**
     * Creates the cache lazily on the first call, then recurses once. Only non-null lookups are
     * cached, so a missing id is searched again each time, and entries stay until
     * clearCachedViews.
     */
    fun findCachedView(id: Int): View? {
        viewCache?.let { cache ->
            cache[id]?.let { return it }
            val view = findViewById<View?>(id)
            view?.let { cache[id] = it }
            return view
        }

        viewCache = HashMap()
        return findCachedView(id)
    }

    fun clearCachedViews() {
        viewCache?.clear()
    }

    var activeOnScrollListener: RecyclerView.OnScrollListener? = null

    /**
     * Page numbers are 1-based (1..pageCount). A missing layout or an out-of-range page reports
     * false at once; otherwise the page's start offset goes to scrollToOffset.
     */
    fun scrollToPage(
        targetPageNumber: Int,
        initiative: Boolean,
        flipListener: IZegoDocsViewScrollCompleteListener?
    ) {
        val layoutSubFile = this.layoutSubFile
        if (layoutSubFile == null || !isPageInRange(targetPageNumber)) {
            flipListener?.onScrollComplete(false)
            return
        }
        layoutSubFile.pageOffset(targetPageNumber).let { offset ->
            scrollToOffset(offset, initiative, flipListener)
        }
    }

    fun onScrollSettled(it: RecyclerView?) {
        // Settles during a page jump are skipped, so the delta-summed offset is not taken as final
        // before the tree-observer callback sets it.
        if (scrollingToPage) {
            return
        }
        pendingScroll = false
        scrollingToPage = false
        flipPending = false
        // Example: a settle at 1200 after a previous settle at 1200 sends nothing, while a settle
        // at 1500 sends onFinish(true).
        if (verticalScrollOffset != lastVerticalOffset) {
            docScrollDefaultCallback?.onFinish(true)
        }
        lastVerticalOffset = verticalScrollOffset
    }

    fun onScrollDelta(it: RecyclerView?, dx: Float, dy: Float) {
        if (scrollingToPage) {
            return
        }
        // Deltas during a page jump were dropped above; that jump's offset is set from
        // targetOffset instead.
        mVerticalScrollOffset += dy
        mHorizontalScrollOffset += dx
        // Completes a same-page scrollBy: its delta has just been added, so the offset already
        // reflects the move.
        if (flipPending) {
            flipPending = false
            scrollCompleteListener?.let { listener ->
                scrollCompleteListener = null
                listener.onScrollComplete(true)
            }
        }

        docScrollDefaultCallback?.onFinish(false)
    }

    /**
     * Does nothing if no layout is set. Otherwise it moves to item 0 at offset 0 and lets the
     * tree-observer callback set the tracked vertical offset to 0 and notify the listener.
     */
    fun scrollToTop(scrollToInterface: IZegoDocsViewScrollCompleteListener) {
        layoutSubFile?.let {
            scrollingToPage = true
            this.targetOffset = 0
            scrollCompleteListener = scrollToInterface
            (layoutManager as GridLayoutManager).scrollToPositionWithOffset(0, 0)
        }
    }

    /**
     * Assumes children are ordered from the first visible item, so position 7 with first visible
     * item 5 checks child 2. The adapterPosition check returns null if that child holds another
     * item or the position is off screen.
     */
    fun findViewHolderAtPosition(position: Int): ViewHolder? {
        (layoutManager as VPLayoutManager).findFirstVisibleItemPosition()
            .takeIf { it != RecyclerView.NO_POSITION }?.let { firstItemPosition ->
                val targetIndex = position - firstItemPosition
                getChildAt(targetIndex)?.let { child ->
                    getChildViewHolder(child).let {
                        if (position == it.adapterPosition) {
                            return it
                        }
                    }
                }
            }
        return null
    }

    /**
     * Accepts only offsets in 0 until the layout's content height. Within the current page it
     * scrolls by the pixel difference: for example, current 1500 and target 1700 gives scrollBy(0,
     * 200). A target equal to the current offset completes true at once.
     */
    fun scrollToOffset(
        targetOffsetY: Int, initiative: Boolean,
        scrollCompleteListener: IZegoDocsViewScrollCompleteListener?
    ) {
        val layoutSubFile = this.layoutSubFile
        if (layoutSubFile == null) {
            scrollCompleteListener?.onScrollComplete(false)
            return
        }

        if (isOffsetVisible(targetOffsetY)) {
            val currentPageNumber = layoutSubFile.pageIndexAt(this.verticalScrollOffset.toInt())
            val targetPageNumber = layoutSubFile.pageIndexAt(targetOffsetY)
            if (!isPageInRange(targetPageNumber)) {
                scrollCompleteListener?.onScrollComplete(false)
                return
            }
            if (targetPageNumber == currentPageNumber) {
                val offset = this.verticalScrollOffset.toInt()
                if (targetOffsetY == offset) {
                    scrollCompleteListener?.onScrollComplete(true)
                    return
                }
                flipPending = true
                this.targetOffset = targetOffsetY
                this.scrollCompleteListener = scrollCompleteListener
                scrollBy(0, targetOffsetY - offset)
                return
            }
            // For another page, its item's top is placed (targetOffsetY minus page start) above
            // the view's top. For example, page start 2000 and target 2300 gives offset -300, so
            // the viewport starts at 2300.
            layoutSubFile.pageOffset(targetPageNumber).let { offset ->
                val itemIndex = layoutSubFile.itemIndexOfPage(targetPageNumber)

                if (isOffsetVisible(offset)) {
                    if (isPositionInRange(itemIndex)) {
                        scrollingToPage = true
                        this.targetOffset = targetOffsetY
                        this.scrollCompleteListener = scrollCompleteListener
                        (layoutManager as GridLayoutManager).scrollToPositionWithOffset(
                            itemIndex, offset - targetOffsetY
                        )
                        return
                    }
                    return
                }
                return
            }
        }
        scrollCompleteListener?.onScrollComplete(false)
    }

    /**
     * True while either kind of programmatic scroll is waiting for completion.
     */
    fun isScrolling(): Boolean {
        return flipPending || scrollingToPage
    }

    /**
     * Each call adds a separate forwarder, and every forwarder feeds its deltas into the same
     * offsets.
     */
    fun attachScrollListener() {
        val forwarder = RecyclerScrollForwarder()
        forwarder.setListener(object: ScrollListener{
            override fun onScrollSettled(view: RecyclerView?) {
               this@PageRecyclerView.onScrollSettled(view)
            }

            override fun onScrollDelta(view: RecyclerView?, dx: Float, dy: Float) {
                this@PageRecyclerView.onScrollDelta(view,dx,dy)
            }

        })
        val listener = forwarder
        addOnScrollListener(listener)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
        val listener = object : ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                layoutSubFile?.let {
                    // Any scroll change in the view tree while a programmatic scroll is pending
                    // counts as its completion, and the tracked offset is set to the target rather
                    // than taken from summed deltas.
                    if (scrollingToPage || flipPending) {
                        scrollingToPage = false
                        flipPending = false

                        mVerticalScrollOffset = targetOffset.toFloat()

                        scrollCompleteListener?.let { listener ->
                            scrollCompleteListener = null
                            listener.onScrollComplete(true)
                        }
                    }
                }
            }
        }
        mVTOOnScrollChangedCallback = listener
        viewTreeObserver.addOnScrollChangedListener(listener)
        setOnFlingListener(object : OnFlingListener() {
            override fun onFling(velocityX: Int, velocityY: Int): Boolean {
                // Returning false keeps RecyclerView's own fling handling; this only records that
                // a fling began.
                pendingScroll = true
                return false
            }

        })
    }

    override fun onDetachedFromWindow() {
        // The pending completion listener is dropped without being called.
        scrollCompleteListener = null
        setOnFlingListener(null)
        mVTOOnScrollChangedCallback?.let {
            viewTreeObserver.removeOnScrollChangedListener(it)
            mVTOOnScrollChangedCallback = null
        }
        super.onDetachedFromWindow()
    }

    private fun isOffsetVisible(offsetY: Int): Boolean {
        // True only for offsets within the content, 0 until contentSize.height, and false without
        // a layout.
        layoutSubFile?.let { view ->
            return offsetY in 0 until view.contentSize.height
        } ?: kotlin.run {
            return false
        }
    }

    private fun isPageInRange(pageNumber: Int): Boolean {
        layoutSubFile?.let { file ->
            return pageNumber in 1..file.pageCount
        } ?: kotlin.run {
            return false
        }
    }

    private fun isPositionInRange(position: Int): Boolean {
        // Item positions are 0-based indices into itemDisplayInfos, unlike the 1-based page
        // numbers.
        layoutSubFile?.let { file ->
            return position in 0 until file.itemDisplayInfos.size
        } ?: run {
            return false
        }
    }
}
