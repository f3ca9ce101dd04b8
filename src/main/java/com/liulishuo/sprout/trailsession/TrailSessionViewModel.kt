/*
 * Drives the trial session screen with Orbit intents: loadData moves the state into a loading
 * form, waits for the repository's session, then replaces the state with Success.
 */
package com.liulishuo.sprout.trailsession

import com.liulishuo.sprout.mvi.BaseViewModel
import org.orbitmvi.orbit.syntax.simple.intent
import org.orbitmvi.orbit.syntax.simple.reduce

class TrailSessionViewModel(
    private val repository: TrailSessionRepository,
) : BaseViewModel() {

    override fun isLoadingEnabled(): Boolean = super.isLoadingEnabled()

    override fun loadPageData() = intent {
        loadData(false)
    }

    fun loadData(silenceFetch: Boolean) = intent {
        if (state is TrailSessionListState.Loading) return@intent
        // A silent refresh is dropped while a Success is already refreshing; a non-silent one
        // still goes ahead.
        if (this.state is TrailSessionListState.Success && (this.state as TrailSessionListState.Success).isLoading && silenceFetch) return@intent
        reduce {
            if (state is TrailSessionListState.Success) (state as TrailSessionListState.Success).copy(isLoading = true) else TrailSessionListState.Loading
        }
        val data = repository.loadTrailSession()
        // Red dots are forced off in the state whatever the stored flags say.
        reduce {
            TrailSessionListState.Success(
                data.copy(prepareLesson = data.prepareLesson.copy(showPlanRedDot = false, showWarmUpRedDot = false))
            )
        }
    }

}
