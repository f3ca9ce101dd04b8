/*
 * Orbit reducer that sets scrollPosition to -1 on a CourseState.Success and returns any other page
 * state unchanged.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleContext

internal object ClearScrollPositionReducer : (SimpleContext<PageState>) -> PageState {
    override fun invoke(it: SimpleContext<PageState>): PageState {
        val state = it.state
        return if (state !is CourseState.Success) state else state.copy(scrollPosition = -1)
    }
}
