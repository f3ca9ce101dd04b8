/*
 * Receives GuideViewHelper's live list of views, at most once until notified is reset.
 */
package com.liulishuo.sprout.homepage.home.guide

interface GuideViewChangeListener {
    fun onAttrsChanged(attrs: ArrayList<GuideViewAttr>)
}
