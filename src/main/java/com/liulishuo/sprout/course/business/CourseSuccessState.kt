/*
 * Reducer that builds a successful course page state from two shared mutable holders, the user
 * package and a fixed list of item models, then logs the result before returning it.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.UserPackageManager
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.mvi.PageState
import com.liulishuo.sprout.utils.SproutLog
import kotlin.jvm.internal.Ref
import org.orbitmvi.orbit.syntax.simple.SimpleContext

internal class CourseSuccessState(
    private val punchInState: Ref.ObjectRef<PunchInState>,
    private val userPackage: UserPackageManager.UserPackage,
    private val coinAmount: Ref.ObjectRef<String?>,
    private val courseBaseModels: List<ItemModel>,
) : (SimpleContext<PageState>) -> PageState {
  override fun invoke(simpleContext: SimpleContext<PageState>): PageState {
    // The holders are read only here, when the reducer runs, so the state shows whatever was last
    // stored in them; a null coin amount is replaced by an empty string.
    val courseState = CourseState.Success(
        punchInState = punchInState.element,
        packageLevel = userPackage.packageLevel,
        coinAmount = coinAmount.element ?: "",
        courseBaseModels = courseBaseModels,
    )
    SproutLog.d("CourseViewModel", "requestCourseData $courseState")
    return courseState
  }
}
