package com.liulishuo.sprout.course.ui.viewholder

import com.liulishuo.sprout.adapter.IViewModel

/**
 * View contract for the rest-time row; the caller passes the time already formatted as text.
 */
interface ICourseRestTime : IViewModel {
    fun showRestTimeTip()

    fun setRestTime(time: String)
}
