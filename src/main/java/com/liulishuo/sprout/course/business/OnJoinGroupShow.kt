/*
 * Posts a page-show tracking side effect whose event id depends on whether the session is a trial.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.postSideEffect

internal suspend fun SimpleSyntax<PageState, Any>.onJoinGroupShow(isTrailSession: Boolean) {
    // For example, true gives "1050" and false gives "1051".
    val eventId = if (isTrailSession) "1050"
    else "1051"

    postSideEffect(pageShowTrack(eventId))
}
