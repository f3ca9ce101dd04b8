/*
 * Reducer that ignores the current state and returns a generic failed page state whose message is
 * the exception's full stack trace text.
 */
package com.liulishuo.sprout.course.business

import android.util.Log
import com.liulishuo.sprout.mvi.CommonPageState
import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleContext

internal class ExceptionFailedState(
    private val exception: Exception,
) : (SimpleContext<PageState>) -> PageState {
  override fun invoke(context: SimpleContext<PageState>): PageState {
    val stackTrace = Log.getStackTraceString(exception)
    return CommonPageState.Failed(stackTrace)
  }
}
