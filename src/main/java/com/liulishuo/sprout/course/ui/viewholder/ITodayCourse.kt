package com.liulishuo.sprout.course.ui.viewholder

import com.liulishuo.sprout.adapter.IViewModel

/**
 * View contract for today's course card, with loading, empty, error and content states.
 */
interface ITodayCourse : IViewModel {
    fun showLoading()

    fun showEmpty()

    fun showError()

    fun showContent()

    fun setTitle(title: String)

    fun updateProgress(content: String, progress: Int)
}
