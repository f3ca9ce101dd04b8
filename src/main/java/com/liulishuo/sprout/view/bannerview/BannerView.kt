package com.liulishuo.sprout.view.bannerview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * A carousel: one page per item of [setDataList], each made by the [ViewFactory], turning to the
 * next page every [intervalMs] once [start] is called (and back to the first after the last). A
 * tap on a page reports its item; every page that becomes current is reported by its index.
 */
class BannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** Makes the view of one page. */
    fun interface ViewFactory {
        fun createView(item: Any, position: Int, container: ViewGroup): View
    }

    interface OnBannerItemClickListener {
        fun onBannerItemClick(data: Any?)
    }

    interface OnBannerPageChangeListener {
        fun onBannerPageSelected(position: Int)
    }

    /** The pager showing the pages, for the callers that tune its margins and page limit. */
    val viewPager: ViewPager = ViewPager(context)

    var intervalMs: Long = 3000L

    private val items = ArrayList<Any>()
    private var viewFactory: ViewFactory? = null
    private var itemClickListener: OnBannerItemClickListener? = null
    private var pageChangeListener: OnBannerPageChangeListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private var auto = true
    private var pagerListener: ViewPager.OnPageChangeListener? = null

    private val turnPage = object : Runnable {
        override fun run() {
            if (!running) return
            if (auto && items.size >= 2) viewPager.currentItem = (viewPager.currentItem + 1) % items.size
            handler.postDelayed(this, intervalMs)
        }
    }

    private val adapter = object : PagerAdapter() {
        override fun getCount(): Int = items.size

        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = items[position]
            val view = viewFactory?.createView(item, position, container) ?: View(container.context)
            view.setOnClickListener { itemClickListener?.onBannerItemClick(item) }
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getItemPosition(obj: Any): Int = POSITION_NONE
    }

    init {
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                pageChangeListener?.onBannerPageSelected(position)
            }
        })
    }

    fun setViewFactory(factory: ViewFactory) {
        viewFactory = factory
        adapter.notifyDataSetChanged()
    }

    fun setOnBannerItemClickListener(listener: OnBannerItemClickListener?) {
        itemClickListener = listener
    }

    fun setOnBannerPageChangeListener(listener: OnBannerPageChangeListener?) {
        pageChangeListener = listener
    }

    /** Replaces the pages; the first one is shown. */
    fun setDataList(list: List<Any?>) {
        items.clear()
        list.filterNotNullTo(items)
        adapter.notifyDataSetChanged()
        if (items.isNotEmpty()) viewPager.setCurrentItem(0, false)
    }

    fun setCurrentItem(position: Int) {
        if (position in items.indices) viewPager.currentItem = position
    }

    /** Whether the pages turn by themselves once started; false keeps the current page. */
    fun setAuto(auto: Boolean) {
        this.auto = auto
    }

    /** Listens to the pager itself (scrolls too); a new listener replaces the one set before. */
    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener?) {
        pagerListener?.let { viewPager.removeOnPageChangeListener(it) }
        pagerListener = listener
        listener?.let { viewPager.addOnPageChangeListener(it) }
    }

    /** Starts turning the pages; calling it again restarts the interval. */
    fun start() {
        running = true
        handler.removeCallbacks(turnPage)
        handler.postDelayed(turnPage, intervalMs)
    }

    /**
     * Whether the pages turn by themselves: false stops the turning (a tab going out of sight),
     * true starts it again.
     */
    var bannerLoop: Boolean
        get() = running
        set(value) {
            if (value) {
                start()
            } else {
                running = false
                handler.removeCallbacks(turnPage)
            }
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (running) start()
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(turnPage)
        super.onDetachedFromWindow()
    }
}
