/*
 * On a purchase click, posts navigation to the target URL first, then a click track for position
 * 1046, the position the purchase show track also uses.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.postSideEffect

internal suspend fun SimpleSyntax<PageState, Any>.onToPurchaseClick(targetUrl: String) {
    postSideEffect(CourseSideEffect.NavigateToPurchase(targetUrl))
    postSideEffect(
        buildTrack(
            position = "1046",
        ),
    )
}
