/*
 * Handles a close-join-group click by posting CourseSideEffect.NavigateToCloseJoinGroup through
 * the Orbit syntax, leaving page state unchanged.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.postSideEffect

internal suspend fun onCloseJoinGroupClick(syntax: SimpleSyntax<PageState, Any>) =
    syntax.postSideEffect(CourseSideEffect.NavigateToCloseJoinGroup)
