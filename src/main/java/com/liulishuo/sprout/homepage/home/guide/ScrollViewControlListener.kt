/*
 * GuideViewHelper calls scrollTo on the implementer with its saved scroll offset.
 */
package com.liulishuo.sprout.homepage.home.guide

interface ScrollViewControlListener {
    fun scrollTo(offset: Int)
}
