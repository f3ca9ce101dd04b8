/*
 * Orbit reducer that drops every ItemModel.CourseJoinClassModel from a CourseState.Success's
 * courseBaseModels and returns other page states unchanged.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleContext

internal object CloseJoinConfirmReducer : (SimpleContext<PageState>) -> PageState {
    override fun invoke(it: SimpleContext<PageState>): PageState {
        val state = it.state
        // Example: models [A, Join, B] become [A, B]; if there are several join models, all are
        // removed.
        return if (state !is CourseState.Success) state else state.copy(
            courseBaseModels = state.courseBaseModels.filter { model -> model !is ItemModel.CourseJoinClassModel },
        )
    }
}
