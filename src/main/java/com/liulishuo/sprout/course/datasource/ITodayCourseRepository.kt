/*
 * Suspend contract for loading today's course UI data and recording that the hall was shown.
 */
package com.liulishuo.sprout.course.datasource

import com.liulishuo.sprout.homepage.home.today_course.TodayCourseData

interface ITodayCourseRepository {
    suspend fun getTodayCourseUIData(refresh: Boolean): TodayCourseData

    suspend fun setHallShown()
}
