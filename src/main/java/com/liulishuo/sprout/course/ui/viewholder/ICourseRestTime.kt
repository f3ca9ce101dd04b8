package com.liulishuo.sprout.course.ui.viewholder

import com.liulishuo.sprout.adapter.IViewModel

/**
 * Actions of the rest-time row; the caller passes the purchase page URL.
 */
interface ICourseRestTime : IViewModel {
    fun onToPurchaseShow()

    fun onToPurchaseClick(targetUrl: String)
}
