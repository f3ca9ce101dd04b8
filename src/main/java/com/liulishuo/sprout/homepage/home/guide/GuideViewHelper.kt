/*
 * Keeps one shared registry of home-page views to highlight, with at most one entry per GuideType,
 * and hands it to a single change listener. Each set...View call replaces the entry of its type
 * and then tries to notify, which happens once until setNotified(false) clears the flag. A saved
 * scroll offset goes to the scroll listener both when it attaches and on every update.
 */
package com.liulishuo.sprout.homepage.home.guide

import android.view.View
import com.liulishuo.sprout.utils.SproutLog

object GuideViewHelper {

    private var guideAttrs: ArrayList<GuideViewAttr>? = null

    private var changeListener: GuideViewChangeListener? = null

    private var scrollListener: ScrollViewControlListener? = null

    /**
     * Set only after a listener was really called; while it is true, later additions change the
     * list silently.
     */
    private var notified = false

    private var scrollOffset = 0

    fun getNotified(): Boolean {
        return notified
    }

    fun setNotified(notified: Boolean) {
        this.notified = notified
    }

    /**
     * 设置完课程通知监听
     */
    fun setCourseView(view: View, radius: Float) {
            SproutLog.d("GuideView", "setCourseView")
        addAttr(
            GuideViewAttr(
                view = view,
                type = GuideType.TYPE_AI_COURSE,
                radius = radius
            )
        )
    }

    fun setClassView(view: View, radius: Float) {
            SproutLog.d("GuideView", "setClassView")
        addAttr(
            GuideViewAttr(
                view = view,
                type = GuideType.TYPE_JOIN_CLASS,
                radius = radius
            )
        )
    }

    fun setBannerView(view: View, radius: Float) {
        SproutLog.d("GuideView", "setBannerView")
        addAttr(
            GuideViewAttr(
                view = view,
                type = GuideType.TYPE_BANNER,
                radius = radius
            )
        )
    }

    fun setCardView(view: View, radius: Float) {
        SproutLog.d("GuideView", "setCardView")
        addAttr(
            GuideViewAttr(
                view = view,
                type = GuideType.TYPE_CLASS_LIST,
                radius = radius
            )
        )
    }

    val bannerAttr
        get() = guideAttrs?.find {
            it.type == GuideType.TYPE_BANNER
        }

    /**
     * Removes any entry of the same type first, so registering a rebound view keeps one entry per
     * type and moves it to the end.
     */
    private fun addAttr(attr: GuideViewAttr) {
        if (guideAttrs == null) {
            guideAttrs = arrayListOf()
        }

        guideAttrs?.let {  attrs ->
            attrs.find { attr.type == it.type }?.let {
                attrs.remove(it)
            }
            attrs.add(attr)
        }
        notifyListener()
    }

    /**
     * Fires only with a non-empty list and a listener present: setChangeListener before any view
     * waits for the first set...View call, which then delivers a list of one.
     */
    private fun notifyListener() {
        val attrs = guideAttrs
        if (attrs.isNullOrEmpty()) {
            return
        }
        changeListener?.let {
            if (!notified) {
                it.onAttrsChanged(attrs)
                notified = true
            }
        }
    }

    /**
     * Replays the saved offset before storing the listener, so one attached late still catches up;
     * passing null just detaches.
     */
    fun setScrollListener(listener: ScrollViewControlListener?) {
        listener?.scrollTo(scrollOffset)
        scrollListener = listener
    }

    fun setChangeListener(listener: GuideViewChangeListener) {
        if (guideAttrs == null) {
            guideAttrs = arrayListOf()
        }
        changeListener = listener
        notifyListener()
    }

    fun setScrollOffset(offset: Int) {
        scrollOffset = offset
        scrollListener?.scrollTo(scrollOffset)
    }

    /**
     * notified and scrollOffset are kept, so a new change listener will not fire unless
     * setNotified(false) is called first.
     */
    fun destroy() {
        changeListener = null
        scrollListener = null
        guideAttrs?.clear()
        guideAttrs = null
    }

    /**
     * Codes 1 to 3 map directly; any other value, such as 0 or 4, becomes TYPE_CLASS_LIST.
     */
    fun toGuideType(type : Int): GuideType {
        return when(type){
            1 -> GuideType.TYPE_AI_COURSE
            2 -> GuideType.TYPE_JOIN_CLASS
            3 -> GuideType.TYPE_BANNER
            else -> GuideType.TYPE_CLASS_LIST
        }
    }

}
