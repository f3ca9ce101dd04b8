/*
 * Posts a page-show tracking side effect for the trial entry at position 1053, and reads or
 * changes no state.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.postSideEffect

internal suspend fun SimpleSyntax<PageState, Any>.onTrialEntryShow() {
    postSideEffect(
        pageShowTrack(
            position = "1053",
        ),
    )
}
