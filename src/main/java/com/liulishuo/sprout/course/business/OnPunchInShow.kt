/*
 * Posts a page-show tracking side effect for position 1045, the same position the punch-in click
 * track uses.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.postSideEffect

internal suspend fun SimpleSyntax<PageState, Any>.onPunchInShow() {
    postSideEffect(
        pageShowTrack(
            position = "1045",
        ),
    )
}
