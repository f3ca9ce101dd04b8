package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.postSideEffect

/**
 * Posts the side effect from pageShowTrack("1049") through Orbit, leaving page state untouched.
 */
internal suspend fun onCoinShow(syntax: SimpleSyntax<PageState, Any>) =
    syntax.postSideEffect(pageShowTrack("1049"))
