package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.adapter.NavigateType
import com.liulishuo.sprout.mvi.CommonSideEffect
import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.postSideEffect

/**
 * Posts two side effects in order: a Game navigation with argument "eva", then the track from
 * buildTrack.
 */
internal suspend fun onCoinClick(syntax: SimpleSyntax<PageState, Any>) {
    syntax.postSideEffect(CommonSideEffect.Navigate(NavigateType.Game, "eva"))
    // This is the same id that onCoinShow passes to pageShowTrack.
    syntax.postSideEffect(buildTrack("1049"))
}
