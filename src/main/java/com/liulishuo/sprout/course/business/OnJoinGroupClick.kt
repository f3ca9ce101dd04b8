package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.postSideEffect

internal suspend fun onJoinGroupClick(
    syntax: SimpleSyntax<PageState, Any>,
    isTrailSession: Boolean,
) {
    // The navigation side effect is posted before the track side effect.
    syntax.postSideEffect(CourseSideEffect.NavigateToJoinGroup)
    // If isTrailSession is true, this posts buildTrack("1050"); if it is false, it posts
    // buildTrack("1051").
    syntax.postSideEffect(buildTrack(if (isTrailSession) "1050" else "1051"))
}
