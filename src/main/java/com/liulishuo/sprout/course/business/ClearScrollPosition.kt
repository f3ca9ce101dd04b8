/*
 * Resets the page's scroll position by running ClearScrollPositionReducer through Orbit's reduce
 * on the given syntax.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.reduce

internal suspend fun clearScrollPosition(syntax: SimpleSyntax<PageState, Any>) =
    syntax.reduce(ClearScrollPositionReducer)
