/*
 * Models the course page's states: a loaded Success snapshot or the data-less Loading singleton.
 * Success is immutable, so each dot-clearing method maps courseBaseModels, swaps matching items
 * for copies with one boolean set to false, and returns a new Success through copy so every other
 * field carries over. The ITrailHeaderTransform overrides only delegate to these methods.
 */
package com.liulishuo.sprout.course.business

import android.text.TextUtils
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.mvi.PageState
import com.liulishuo.sprout.trailsession.ITrailHeaderTransform
import kotlinx.serialization.Serializable

/**
 * Being sealed, a when over CourseState can cover Success and Loading without an else branch.
 */
sealed class CourseState : PageState() {
    @Serializable
    data class Success(
        val punchInState: PunchInState,
        val packageLevel: Int,
        val coinAmount: String,
        val courseBaseModels: List<ItemModel>,
        val scrollPosition: Int = -1,
        val isLoading: Boolean = false
    ) : CourseState(), ITrailHeaderTransform<Success> {

        /**
         * Same result as calling clearWarmUpRedDot directly, so interface callers and direct
         * callers see identical state.
         */
        override fun dismissWarmUpRedDot(): Success {
            return clearWarmUpRedDot()
        }

        override fun dismissPlanRedDot(): Success {
            return clearPlanRedDot()
        }

        override fun dismissStudyReportDot(courseId: String): Success {
            return clearStudyReportDot(courseId)
        }

        /**
         * Every TrailSessionHeader is rebuilt while other items pass through, so list size and
         * order stay the same; an empty list yields a Success with an empty list.
         */
        fun clearWarmUpRedDot(): Success {
            val clearedHeaders = courseBaseModels.map { model ->
                when (model) {
                    // Keeps the header's first property and clears its second one
                    is ItemModel.TrailSessionHeader -> model.copy(model.component1(), false)
                    else -> model
                }
            }
            return copy(
                courseBaseModels = clearedHeaders
            )
        }

        /**
         * Same walk as clearWarmUpRedDot, but the header's first property is the one reset.
         */
        fun clearPlanRedDot(): Success {
            val clearedHeaders = courseBaseModels.map { model ->
                when (model) {
                    // Clears the header's first property and keeps the rest
                    is ItemModel.TrailSessionHeader -> model.copy(false)
                    else -> model
                }
            }
            return copy(
                courseBaseModels = clearedHeaders
            )
        }

        /**
         * Only TrailSessionAix items whose id matches are touched; duplicates are all cleared, and
         * with no match the result equals the original.
         */
        fun clearStudyReportDot(id: String): Success {
            val clearedHeaders = courseBaseModels.map { model ->
                when (model) {
                    is ItemModel.TrailSessionAix -> {
                        // TextUtils.equals compares by content and gives false when just one side
                        // is null.
                        if (TextUtils.equals(id, model.id)) {
                            // Clears the fourteenth property of the matching entry and keeps the rest
                            model.copy(
                                model.component1(),
                                model.component2(),
                                model.component3(),
                                model.component4(),
                                model.component5(),
                                model.component6(),
                                model.component7(),
                                model.component8(),
                                model.component9(),
                                model.component10(),
                                model.component11(),
                                model.component12(),
                                model.component13(),
                                false
                            )
                        } else {
                            model
                        }
                    }
                    else -> model
                }
            }
            return copy(
                courseBaseModels = clearedHeaders
            )
        }
    }

    /**
     * A singleton, so every Loading reference is the same instance.
     */
    object Loading : CourseState()
}
