/*
 * Declares the single suspend contract for loading today's course data as a UnionTodayTask, given
 * refresh and cache flags.
 */
package com.liulishuo.sprout.homepage.home.today_course.datasource

import com.liulishuo.sprout.cloud.ICloudSetting
import com.liulishuo.sprout.homepage.home.today_course.UnionTodayTask

interface ITodayCourseRepository {
    suspend fun getTodayCourseData(forceRefresh: Boolean, setting: ICloudSetting, checkCache: Boolean): UnionTodayTask
}
