/*
 * Loads today's course data by creating a TodayCourseApiUnion service through Api and calling
 * getUnionTodayTask with the caller's refresh flag, passed as needRefresh, then logs the result
 * before returning it.
 */
package com.liulishuo.sprout.homepage.home.today_course.datasource

import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.cloud.ICloudSetting
import com.liulishuo.sprout.homepage.home.today_course.TodayCourseApiUnion
import com.liulishuo.sprout.homepage.home.today_course.UnionTodayTask
import com.liulishuo.sprout.utils.SproutLog

class TodayCourseRepository: ITodayCourseRepository {

    private val TAG = "TodayCourseRepository"

    override suspend fun getTodayCourseData(forceRefresh: Boolean, setting: ICloudSetting, checkCache: Boolean): UnionTodayTask {
        // A new service instance is created on every call; none is kept in a field between calls.
        val service = Api.createService(TodayCourseApiUnion::class.java)
        val result = service.getUnionTodayTask(needRefresh = forceRefresh)
        SproutLog.i(TAG, "getBFFService result: $result")
        return result
    }
}
