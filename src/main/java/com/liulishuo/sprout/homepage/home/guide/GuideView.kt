/*
 * Shows a step-by-step guide overlay on top of an Activity by attaching this layout to the
 * window's decor view. The screen is dimmed, and a rounded hole is cut over each item's target
 * view. A hint view is placed below or above that hole. A Handler drives the steps: msgNext moves
 * `index` to the next item that has a guideViewAttr, adjusts scrolling and shows the item after a
 * short delay. It then re-arms itself after the item's duration. Taps on the overlay either act on
 * the highlighted item or skip ahead, and msgEnd detaches the overlay. The steps share `index`,
 * `currentItem`, `highlightRect` and `waiting`, and `startGuide` must run before any touch or
 * `onResume` uses the handler.
 */
package com.liulishuo.sprout.homepage.home.guide

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Message
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.liulishuo.sprout.R
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.DensityUtil
import com.liulishuo.sprout.utils.SproutLog

/**
 * The constructor's context must be an Activity, because the init block and several methods cast
 * it to Activity or BaseActivity.
 */
class GuideView(context: Context) : RelativeLayout(context) {

    private var overlayBitmap: Bitmap? = null
    private var highlightRect: RectF? = null
    private var downX = 0.0f
    private var downY = 0.0f
    /**
     * When set by onResume, the next msgNext skips the close report, and that message's handling
     * clears the flag again.
     */
    private var waiting = false
    lateinit var overlayCanvas: Canvas
    private var xfermode: PorterDuffXfermode? = null
    private var currentItem: GuideViewItem? = null
    /**
     * Starts at -1 so that the first msgNext raises it to item 0.
     */
    private var index = -1
    private var progressListener: OnGuideProgressListener? = null
    private var customClickListener: OnCustomClickListener? = null
    private val msgNext = 1
    private val msgEnd = 2
    var guiding = false
        private set
    /**
     * Screen location of the current target view; fillLocation rewrites it on each use.
     */
    private val viewLocation = IntArray(2)
    /**
     * Location of the next item's target, captured on a tap just before moving on. It is used when
     * the new target's own location comes back with x of 0.
     */
    private val nextLocation = IntArray(2)
    private var screenHeight = 0
    /**
     * Delay in milliseconds before the next item is shown, recomputed on each msgNext.
     */
    private var delay = 0
    /**
     * Half-width in pixels of the square around the down point within which an up event still
     * counts as a tap.
     */
    private val touchSlop = 100
    private var items: ArrayList<GuideViewItem> = arrayListOf()
    private var identifiers: DMPManager.IdentifiersInternal? = null
    private var mCirclePaint: Paint? = null
    private lateinit var mHandler: Handler

    private fun fillLocation(view: View, location: IntArray) {
        // 窗口坐标取不到时，改用可见区域的坐标
        view.getLocationInWindow(location)
        // Either coordinate being 0 triggers the fallback to the left/top of the visible rect.
        if (location[0] == 0 || location[1] == 0) {
            val rect = Rect()
            view.getGlobalVisibleRect(rect)
            location[0] = rect.left
            location[1] = rect.top
        }
    }

    /**
     * Copies the entries into the view's own list, so later changes to the caller's list are not
     * seen.
     */
    fun setItems(items: ArrayList<GuideViewItem>, identifiers: DMPManager.IdentifiersInternal?) {
        this.items.clear()
        this.items.addAll(items)
        this.identifiers = identifiers
    }

    fun hasGuideAttr(): Boolean {
        for (item in items) {
            if (item.guideViewAttr != null) {
                return true
            }
        }
        return false
    }

    /**
     * Called on resume while a guide runs, this re-arms msgNext after the current item's full
     * duration. For example, a duration of 3 gives 3000 ms. `waiting` makes that step skip the
     * close report, which the tap in dispatchTouchEvent has already sent.
     */
    fun onResume() {
        if (hasNext() && guiding) {
            val item = currentItem
            if (item != null) {
                waiting = true
                mHandler.removeMessages(msgNext)
                mHandler.sendEmptyMessageDelayed(msgNext, item.guideDataModel.duration.toLong() * 1000)
            }
        }
    }

    fun startGuide() {
        if (guiding) {
            return
        }
        guiding = true
        SproutLog.i(TAG, "startGuide")
        // A Handler built from only a Callback uses the calling thread's Looper, so startGuide has
        // to run on a thread that has one, normally the main thread.
        mHandler = Handler(object : Handler.Callback {
            override fun handleMessage(message: Message): Boolean {
                when (message.what) {
                    msgNext -> {
                        index++
                        if (index == 0) {
                            // A ViewGroup with no background skips onDraw, so even a transparent
                            // background is needed for drawMask to run.
                            setBackgroundResource(R.color.transparent)
                            ((context as Activity).window.decorView as FrameLayout).addView(this@GuideView)
                        }

                        // The flow is: report the previous item closed, skip items with no
                        // guideViewAttr, clear the old hole, then scroll the list if the item type
                        // needs it.
                        delay = 0
                        reportClose()
                        findNextIndex()
                        if (index < items.size) {
                            highlightRect = null
                            invalidate()
                            if (items[index].type == GuideType.TYPE_CLASS_LIST || items[index].type == GuideType.TYPE_JOIN_CLASS) {
                                // 固定100ms延迟
                                delay += 100
                                mHandler.postDelayed(object : Runnable {
                                    override fun run() {
                                        GuideViewHelper.setScrollOffset(screenHeight / 2)
                                    }
                                }, delay.toLong())
                            } else if (items[index].type == GuideType.TYPE_AI_COURSE || items[index].type == GuideType.TYPE_BANNER) {
                                GuideViewHelper.setScrollOffset(0)
                            }
                        }
                        // Items that scrolled are shown after 300 ms and all others after 100 ms,
                        // which leaves time for the scroll to settle before locations are
                        // measured.
                        delay = if (delay == 100) 300 else 100
                        mHandler.postDelayed(object : Runnable {
                            override fun run() {
                                // Reached when findNextIndex found no further item with a
                                // guideViewAttr.
                                if (index >= items.size) {
                                    // 引导结束
                                    mHandler.sendEmptyMessage(msgEnd)
                                    return
                                }
                                currentItem = items[index]
                                showItem(currentItem)
                                invalidate()
                                val item = currentItem ?: return
                                if (index < items.size) {
                                    // 解析时间单位为，秒
                                    mHandler.sendEmptyMessageDelayed(msgNext, item.guideDataModel.duration.toLong()
                                            * 1000)
                                } else {
                                    mHandler.sendEmptyMessageDelayed(msgEnd, item.guideDataModel.duration.toLong()
                                            * 1000)
                                }
                            }
                        }, delay.toLong())
                        waiting = false
                    }
                    msgEnd -> {
                        endGuide()
                    }
                }
                return false
            }
        })
        mHandler.sendEmptyMessage(msgNext)
    }

    /**
     * Advances `index` in place to the first item at or after it whose guideViewAttr is set. If
     * none is left, it stops at items.size, which the posted runnable then treats as the end.
     */
    private fun findNextIndex(): Int {
        while (index < items.size) {
            if (items[index].guideViewAttr != null) {
                break
            }
            index++
        }
        return index
    }

    /**
     * Reports the close, notifies the listener, drops the hint view and removes the overlay from
     * the decor view. Clearing `guiding` lets startGuide run again.
     */
    private fun endGuide() {
        SproutLog.i(TAG, "guideEnd")
        reportClose()
        progressListener?.onFinish()
        if (items.isNotEmpty()) {
            removeAllViews()
        }
        ((context as Activity).window.decorView as FrameLayout).removeView(this)
        guiding = false
    }

    /**
     * Sends a close event only for an item that received a hint view, and sends nothing while
     * `waiting` is set.
     */
    private fun reportClose() {
        if (waiting) {
            return
        }
        val item = currentItem
        if (item != null && item.hintView != null) {
            (context as BaseActivity).trackEventWithMap("close", mapOf(
                    "category" to "home",
                    "page_name" to "course",
                    "type" to item.guideDataModel.type.toString(),
                    "url" to item.guideDataModel.targetUrl
            ))
        }
    }

    /**
     * Counts every remaining entry, including those without a guideViewAttr that findNextIndex
     * would skip.
     */
    private fun hasNext(): Boolean {
        return index + 1 < items.size
    }

    private fun showItem(item: GuideViewItem?) {
        if (item == null) {
            return
        }
        (context as BaseActivity).trackEventWithMap("show", mapOf(
                "category" to "home",
                "page_name" to "course",
                "type" to item.guideDataModel.type.toString(),
                "url" to item.guideDataModel.targetUrl
        ))
        // A second analytics event is sent through the Sensors helper, carrying the stored
        // identifiers and the target URL.
        SensorsEventHelper.createSensorsDevaEvent("LearningPageSourceShow")
                .setIdentifiers(identifiers)
                .setUri(item.guideDataModel?.targetUrl)
                .track()
        // The order matters: bindHintView reads highlightRect to place the hint, so the rect must
        // be computed first. Only then does the new hint replace the previous child.
        updateHighlightRect()
        bindHintView(item)
        removeAllViews()
        addView(item.hintView)
    }

    private fun updateHighlightRect() {
        if (currentItem == null || currentItem!!.guideViewAttr == null) {
            return
        }
        val guideViewAttr: GuideViewAttr? = currentItem!!.guideViewAttr
        fillLocation(guideViewAttr!!.view, viewLocation)
        // The branch is chosen by the list entry's type, not by guideViewAttr.type as in
        // bindHintView.
        if (items[index].type == GuideType.TYPE_AI_COURSE) {
            // An x of 0 after the fallback means the target could not be located, so the location
            // captured from the tap is used instead.
            highlightRect = if (viewLocation[0] == 0) {
                // AI course targets get 15 dp of padding left and right and 5 dp top and bottom.
                // At density 2, a view at (40, 600) of size 200×80 gives the rect (10, 590, 270,
                // 690).
                RectF(nextLocation[0] - DensityUtil.dip2px(context, 15f).toFloat(),
                        nextLocation[1] - DensityUtil.dip2px(context, 5f).toFloat(),
                        nextLocation[0] + guideViewAttr.view.width + DensityUtil.dip2px(context, 15f).toFloat(),
                        nextLocation[1] + guideViewAttr.view.height + DensityUtil.dip2px(context, 5f).toFloat())
            } else {
                RectF(viewLocation[0] - DensityUtil.dip2px(context, 15f).toFloat(),
                        viewLocation[1] - DensityUtil.dip2px(context, 5f).toFloat(),
                        viewLocation[0] + guideViewAttr.view.width + DensityUtil.dip2px(context, 15f).toFloat(),
                        viewLocation[1] + guideViewAttr.view.height + DensityUtil.dip2px(context, 5f).toFloat())
            }
        } else {
            highlightRect = if (viewLocation[0] == 0) {
                RectF(nextLocation[0].toFloat(),
                        nextLocation[1].toFloat(),
                        (nextLocation[0] + guideViewAttr.view.width).toFloat(),
                        (nextLocation[1] + guideViewAttr.view.height).toFloat())
            } else {
                RectF(viewLocation[0].toFloat(),
                        viewLocation[1].toFloat(),
                        (viewLocation[0] + guideViewAttr.view.width).toFloat(),
                        (viewLocation[1] + guideViewAttr.view.height).toFloat())
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (items.isEmpty()) {
            return
        }
        drawMask(canvas)
    }

    /**
     * Each frame allocates a full-size bitmap and fills it with the mask colour. The highlight
     * rounded rect is then drawn with SRC_OUT, which keeps source only where the destination is
     * transparent, so over the opaque mask it clears that area and leaves a hole. The bitmap is
     * drawn onto the view and then recycled.
     */
    private fun drawMask(canvas: Canvas) {
        overlayBitmap = Bitmap.createBitmap(canvas.width, canvas.height, Bitmap.Config.ARGB_8888)
        overlayBitmap?.apply { overlayCanvas = Canvas(overlayBitmap!!) }
        val maskPaint = Paint()
        maskPaint.color = resources.getColor(R.color.black_c7)
        overlayCanvas.drawRect(0f, 0f, overlayCanvas.width.toFloat(), overlayCanvas.height.toFloat(), maskPaint)
        if (mCirclePaint == null) {
            mCirclePaint = Paint()
        }
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
        mCirclePaint?.xfermode = xfermode
        mCirclePaint?.isAntiAlias = true
        currentItem?.apply {
            guideViewAttr?.apply {
                fillLocation(guideViewAttr!!.view, viewLocation)
                // The corner radius in guideViewAttr is given in dp and converted to pixels here.
                val radiusPx = DensityUtil.dip2px(this@GuideView.context, guideViewAttr!!.radius).toFloat()
                highlightRect?.apply {
                    mCirclePaint?.apply {
                        overlayCanvas.drawRoundRect(highlightRect!!, radiusPx, radiusPx, mCirclePaint!!)
                    }
                }
            }
        }

        overlayBitmap?.apply {
            canvas.drawBitmap(overlayBitmap!!, 0f, 0f, maskPaint)
        }
        overlayBitmap?.recycle()
    }

    fun setOnGuideProgressListener(listener: OnGuideProgressListener?) {
        progressListener = listener
    }

    fun setOnCustomClickListener(listener: OnCustomClickListener) {
        customClickListener = listener
    }

    /**
     * Picks a hint layout by the attribute's type. Only the class-list type places the hint above
     * the hole; the others place it below. With no rect or no attribute, hintView is left
     * untouched.
     */
    private fun bindHintView(item: GuideViewItem) {
        if (item.guideViewAttr != null && highlightRect != null) {
            when (item.guideViewAttr?.type) {
                GuideType.TYPE_AI_COURSE -> {
                    item.hintView = createHintView(R.layout.guide_hint_layout_up, highlightRect!!, true)
                }
                GuideType.TYPE_BANNER -> {
                    item.hintView = createHintView(R.layout.guide_hint_layout_up, highlightRect!!, true)
                }
                GuideType.TYPE_JOIN_CLASS -> {
                    item.hintView = createHintView(R.layout.guide_hint_layout_left_up, highlightRect!!, true)
                }
                GuideType.TYPE_CLASS_LIST -> {
                    item.hintView = createHintView(R.layout.guide_hint_layout_down, highlightRect!!, false)
                }
                null -> Unit
            }
        }
    }

    /**
     * Inflating with this view as parent but not attached gives the layout RelativeLayout params,
     * which are then replaced. Below the hole, the top margin is rect.bottom + 12 dp, so a bottom
     * of 690 at density 2 gives 714. Above it, the margin is rect.top − 139 dp.
     */
    private fun createHintView(layout: Int, rect: RectF, isUp: Boolean): View {
        val hint = (context as Activity).layoutInflater.inflate(layout, this, false)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (isUp) {
            params.setMargins(
                    DensityUtil.dip2px(context, 20f),
                    (rect.bottom + DensityUtil.dip2px(context, 12f)).toInt(),
                    DensityUtil.dip2px(context, 20f),
                    0)
        } else {
            params.setMargins(
                    DensityUtil.dip2px(context, 20f),
                    (rect.top - DensityUtil.dip2px(context, 139f)).toInt(),
                    DensityUtil.dip2px(context, 20f),
                    0)
        }
        hint.layoutParams = params
        currentItem?.apply {
            val tvHint = hint.findViewById<View>(R.id.tv_guide_hint) as TextView
            // The texts come from currentItem rather than from an item argument, so the method
            // relies on showItem having set currentItem first.
            tvHint.text = currentItem!!.guideDataModel.text
            val tvOpen = hint.findViewById<View>(R.id.tv_free_feel) as TextView
            tvOpen.text = currentItem!!.guideDataModel.btnTitle
        }

        return hint
    }

    /**
     * While a step is highlighted, this consumes every event and never calls super, so neither the
     * views underneath nor the hint view receive touches. Clicks are resolved here from raw
     * coordinates.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!guiding || highlightRect == null) {
            return super.dispatchTouchEvent(ev)
        }

        if (ev.action == MotionEvent.ACTION_DOWN) {
            downX = ev.rawX
            downY = ev.rawY
        }
        val isInHighlight = highlightRect!!.contains(ev.rawX, ev.rawY)
        if (ev.action == MotionEvent.ACTION_UP) {
            // The up event counts as a tap only if it lands within 100 px of the down point on
            // both axes.
            val touchArea = RectF(downX - touchSlop,
                    downY - touchSlop,
                    downX + touchSlop,
                    downY + touchSlop)

            // A tap on the hint, the target view or the hole acts on the item: it cancels the
            // timer and records the next target's location for updateHighlightRect. Then it
            // reports the click and passes the URL to the custom listener. No msgNext is queued
            // here; the guide continues only when onResume re-arms it.
            if (childCount > 0 && (isTouchInside(currentItem?.hintView, ev)
                            || isTouchInside(currentItem?.guideViewAttr?.view, ev) || isInHighlight)) {

                if (touchArea.contains(ev.rawX, ev.rawY)) {
                    val item = currentItem
                    if (item != null) {

                        if (hasNext()) {
                            mHandler.removeMessages(msgNext)
                            items[index + 1].guideViewAttr?.view?.apply {
                                fillLocation(items[index + 1].guideViewAttr!!.view, nextLocation)
                            }
                            reportClose()
                        } else {
                            mHandler.removeMessages(msgNext)
                            endGuide()
                        }

                        (context as BaseActivity).trackEventWithMap("click_enter", mapOf(
                                "category" to "home",
                                "page_name" to "course",
                                "type" to item.guideDataModel.type.toString(),
                                "url" to item.guideDataModel.targetUrl
                        ))
                        customClickListener?.onCustomClick(item.guideDataModel.targetUrl)
                    }
                    return true
                }
            }
            // A tap anywhere else skips at once to the next step, or ends the guide after the last
            // item.
            if (touchArea.contains(ev.rawX, ev.rawY)) {
                mHandler.removeMessages(msgNext)
                if (hasNext()) {
                    mHandler.sendEmptyMessage(msgNext)
                } else {
                    mHandler.sendEmptyMessage(msgEnd)
                }
            }
        }
        return true
    }

    /**
     * Both edges are inclusive: for a location of (40, 600) and width 200, x from 40 to 240 counts
     * as inside. The event's x and y are in this view's coordinates, while the view's location
     * comes from fillLocation.
     */
    private fun isTouchInside(view: View?, event: MotionEvent): Boolean {
        if (view == null) {
            return false
        }
        val location = IntArray(2)
        fillLocation(view, location)
        val x = location[0]
        val y = location[1]
        return !(event.x < x || event.x > x + view.width) && !(event.y < y || event.y > y + view.height)
    }

    companion object {
        private const val TAG = "GuideView"
    }

    init {
        val dm = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(dm)
        // Half of this height is the scroll offset used for list-type items.
        screenHeight = dm.heightPixels
    }
}
