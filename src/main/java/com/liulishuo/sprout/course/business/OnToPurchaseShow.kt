/*
 * Posts a page-show tracking side effect for position 1046, matching the position of the purchase
 * click track.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.postSideEffect

internal suspend fun SimpleSyntax<PageState, Any>.onToPurchaseShow() {
    postSideEffect(
        pageShowTrack(
            position = "1046",
        ),
    )
}
