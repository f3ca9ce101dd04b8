package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.adapter.NavigateType
import com.liulishuo.sprout.course.ui.viewholder.reportPageAction
import com.liulishuo.sprout.mvi.CommonSideEffect
import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.postSideEffect

/**
 * Calls reportPageAction with "click_class_hall", then posts a Game navigation side effect with
 * argument "eva"; page state is not changed.
 */
internal suspend fun onEntryGameClick(syntax: SimpleSyntax<PageState, Any>) {
    reportPageAction("click_class_hall")
    // This is the same navigation that onCoinClick posts, but here no buildTrack side effect
    // follows it.
    syntax.postSideEffect(CommonSideEffect.Navigate(NavigateType.Game, "eva"))
}
