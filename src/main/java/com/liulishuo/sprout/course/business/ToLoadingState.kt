/*
 * Reducer that moves the page into a loading state.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleContext

internal object ToLoadingState : (SimpleContext<PageState>) -> PageState {
  override fun invoke(simpleContext: SimpleContext<PageState>): PageState {
    val state = simpleContext.state
    // A success state keeps its content and only has its loading flag set; any other state becomes
    // the plain loading state.
    return when (state) {
      is CourseState.Success -> {
        state.copy(isLoading = true)
      }
      else -> CourseState.Loading
    }
  }
}
