/*
 * Declares the Retrofit suspend endpoints behind today's home-page course: the course summary,
 * punch-in status, two cloud-stored JSON files fetched by path, and the game activity event list.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.cloud.CloudApi
import retrofit2.http.GET
import retrofit2.http.Query

interface TodayCourseApi {
    /**
     * The needRefresh default is false, and Retrofit still sends a query parameter for a false
     * Boolean, so callers that omit it request needRefresh=false.
     */
    @GET("/classes/today")
    suspend fun getTodayCourse(
        @Query("needRefresh") needRefresh: Boolean = false,
    ): TodayCourseModel

    @GET("/phonics/punch_in")
    suspend fun getPunchIn(): PunchInModel

    /**
     * 获取打卡数据云存储文件
     */
    @GET("/storage/file")
    suspend fun getPunchInDataCloud(
        @Query("path") path: String = "/sprout/punch-in/punch-in-data.json"
    ): CloudApi.Data

    /**
     * 获取配置文件 data
     */
    @GET("/storage/shared/json")
    suspend fun getSharedCourseTextCloud(
        @Query("path")
        path: String = "/sprout-native/home_today_classes_biz_config.json"
    ): TodayCourseTextModel

    /**
     * 获取游戏活动列表
     */
    @GET("/events")
    suspend fun getGameActivityEvents(): GameActivityEvents
}
