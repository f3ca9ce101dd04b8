/*
 * Handles a punch-in click on a successful course page. It navigates to the punch-in or calendar
 * game page according to the punch-in state, then posts a click track for position 1045 carrying
 * that page name.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.adapter.NavigateType
import com.liulishuo.sprout.mvi.CommonSideEffect
import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.postSideEffect

internal suspend fun SimpleSyntax<PageState, Any>.onPunchInClick() {
    val state = state
    // Any other state returns before any side effect, so no track is sent either.
    if (state !is CourseState.Success) return

    // A punch-in state other than Ready or Finish gives null, so nothing navigates and the track
    // carries a null uri.
    val url =
        when (state.punchInState) {
            // 未打卡
            PunchInState.Ready -> {
                "punchIn".also {
                    postSideEffect(CommonSideEffect.Navigate(type = NavigateType.Game, page = it))
                }
            }

            // 日历
            PunchInState.Finish -> {
                "calendar".also {
                    postSideEffect(CommonSideEffect.Navigate(type = NavigateType.Game, page = it))
                }
            }

            else -> null
        }
    postSideEffect(
        buildTrack(
            position = "1045",
            uri = url,
        ),
    )
}
