/*
 * Reducer that ignores the current state and returns a generic failed page state with a fixed
 * message saying the user package request failed.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.mvi.CommonPageState
import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleContext

internal object UserPackageFailedState : (SimpleContext<PageState>) -> PageState {
  override fun invoke(context: SimpleContext<PageState>): PageState {
    return CommonPageState.Failed("get user package fail")
  }
}
