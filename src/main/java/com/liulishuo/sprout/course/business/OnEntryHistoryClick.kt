package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.course.ui.viewholder.reportPageAction
import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.postSideEffect

/**
 * Calls reportPageAction with "click_already_learned" first, then posts
 * CourseSideEffect.NavigateToHistoryEntry; page state is not changed.
 */
internal suspend fun onEntryHistoryClick(syntax: SimpleSyntax<PageState, Any>) {
    reportPageAction("click_already_learned")
    syntax.postSideEffect(CourseSideEffect.NavigateToHistoryEntry)
}
