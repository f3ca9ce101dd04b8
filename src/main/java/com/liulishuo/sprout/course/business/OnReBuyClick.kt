/*
 * Handles a re-buy click by recording a presale click action and a course-page click event, then
 * posting navigation to the given URL as a web page.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.adapter.NavigateType
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.homepage.home.today_course.trackEvent
import com.liulishuo.sprout.mvi.CommonSideEffect
import com.liulishuo.sprout.mvi.PageState
import org.orbitmvi.orbit.syntax.simple.SimpleSyntax
import org.orbitmvi.orbit.syntax.simple.postSideEffect

internal suspend fun SimpleSyntax<PageState, Any>.onReBuyClick(
    packageLevel: Int,
    tagUrl: String,
) {
    // packageLevel is sent as a string, and the category, page name and position values are fixed.
    UmsHelper.trackAction(
        action = "click_presale",
        map =
            mapOf(
                "category" to "home",
                "page_name" to "course",
                "packageLevel" to packageLevel.toString(),
                "position" to "1",
            ),
    )

    // Both analytics calls run directly instead of through postSideEffect, and both come before
    // the navigation is posted.
    trackEvent("CoursePageClick", "1005", tagUrl, false)
    postSideEffect(CommonSideEffect.Navigate(type = NavigateType.Web, tagUrl))
}
