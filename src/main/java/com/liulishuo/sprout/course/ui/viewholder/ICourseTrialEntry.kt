package com.liulishuo.sprout.course.ui.viewholder

import com.liulishuo.sprout.adapter.IViewModel

/**
 * View contract that toggles the trial entry between shown and hidden.
 */
interface ICourseTrialEntry : IViewModel {
    fun showTrialEntry()

    fun hideTrialEntry()
}
