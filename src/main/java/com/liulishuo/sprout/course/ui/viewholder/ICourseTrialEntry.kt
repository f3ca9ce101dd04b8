package com.liulishuo.sprout.course.ui.viewholder

import com.liulishuo.sprout.adapter.IViewModel

/**
 * Actions of the trial entry row: it reports when it is shown and when it is tapped.
 */
interface ICourseTrialEntry : IViewModel {
    fun onTrialEntryClick()

    fun onTrialEntryShow()
}
