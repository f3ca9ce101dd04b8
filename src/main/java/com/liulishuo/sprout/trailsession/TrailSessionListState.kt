/*
 * Holds the trail session list page state, either Loading or a Success carrying the session and a
 * loading flag. Success answers each dismiss call by returning a new copy with one flag cleared,
 * leaving the original unchanged, so callers must keep the returned value.
 */
package com.liulishuo.sprout.trailsession

import android.text.TextUtils
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.jsonparse.StrictKeeppable
import com.liulishuo.sprout.mvi.PageState
import kotlinx.serialization.Serializable

sealed class TrailSessionListState : PageState() {
    @Serializable
    data class Success(
        val trailSession: TrailSession,
        val isLoading: Boolean = false
    ) : TrailSessionListState(), StrictKeeppable, ITrailHeaderTransform<Success> {
        /**
         * Only the nested prepareLesson flag changes; isLoading and the lesson list carry over
         * through copy.
         */
        override fun dismissWarmUpRedDot() = copy(
            trailSession = trailSession.copy(
                prepareLesson = trailSession.prepareLesson.copy(
                    showWarmUpRedDot = false
                )
            )
        )

        override fun dismissPlanRedDot() = copy(
            trailSession = trailSession.copy(
                prepareLesson = trailSession.prepareLesson.copy(
                    showPlanRedDot = false
                )
            )
        )

        /**
         * Only TrailSessionAix lessons whose id matches get showStudyReportDot cleared; all other
         * lessons pass through unchanged, so an unmatched id yields an equal state.
         */
        override fun dismissStudyReportDot(id: String) = copy(
            trailSession = TrailSession(
                trailSession.levelId,
                trailSession.prepareLesson,
                trailSession.lessons.map {
                    when {
                        it is ItemModel.TrailSessionAix && TextUtils.equals(
                            id,
                            it.id
                        ) -> it.copy(
                            showStudyReportDot = false
                        )
                        else -> it
                    }
                }
            )
        )
    }

    object Loading : TrailSessionListState()
}
