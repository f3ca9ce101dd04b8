/*
 * Swaps the today-course entry of a successful course page for a new model built from fresh
 * today-course data. All other items, and any state that is not a success, pass through unchanged.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.adapter.ItemType
import com.liulishuo.sprout.homepage.home.today_course.TodayCourseData
import com.liulishuo.sprout.mvi.PageState

internal fun learnMoreReducer(
    state: PageState,
    todayCourseUIData: TodayCourseData,
): PageState =
    when (state) {
        is CourseState.Success ->
            state.copy(
                courseBaseModels =
                    state.courseBaseModels.map {
                        // Items are matched by type, so every item of this type is replaced; with
                        // no match the list is copied as is.
                        if (it.itemType == ItemType.CourseTodayCourse) {
                            ItemModel.CourseTodayModel(todayCourseUIData)
                        } else {
                            it
                        }
                    },
            )

        else -> state
    }
