/*
 * Declares one aggregate endpoint that returns today's task data in a single call. It takes the
 * cloud file paths TodayCourseApi reads separately, plus a class-hall state path.
 */
package com.liulishuo.sprout.homepage.home.today_course

import retrofit2.http.GET
import retrofit2.http.Query

interface TodayCourseApiUnion {
    /**
     * Each path defaults to a fixed file and is always sent as a query parameter.
     */
    @GET("/apps/appregate/home_today_course")
    suspend fun getUnionTodayTask(
        @Query("courseTextData_path") courseTextData_path: String = "/sprout-native/home_today_classes_biz_config.json",
        @Query("punchInCloudData_path") punchInCloudData_path: String = "/sprout/punch-in/punch-in-data.json",
        @Query("cloudHallState_path") cloudHallState_path: String = "/sprout/class-hall/class-hall-show-state.json",
        @Query("needRefresh") needRefresh: Boolean = false,
    ): UnionTodayTask
}
