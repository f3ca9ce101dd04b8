/*
 * Declares the GET endpoints that supply the discover page's data, and every method returns a
 * nullable model. getGridCloud and getDiscoverOrder call the same shared JSON storage endpoint and
 * differ only in the default path query, which a caller can override by passing another path.
 */
package com.liulishuo.sprout.homepage.discover.api

import com.liulishuo.sprout.homepage.discover.view_model.CategoryExtensionLessonListModel
import com.liulishuo.sprout.homepage.discover.view_model.DailyReadersModel
import com.liulishuo.sprout.homepage.discover.view_model.DailySongModel
import com.liulishuo.sprout.homepage.discover.view_model.DailyWordEntryModel
import com.liulishuo.sprout.homepage.discover.view_model.ExtensionLessonModel
import com.liulishuo.sprout.homepage.discover.view_model.GoodnightStoryModel
import com.liulishuo.sprout.homepage.discover.view_model.GridModel
import com.liulishuo.sprout.homepage.discover.view_model.LeoFMRecommendModel
import com.liulishuo.sprout.homepage.discover.view_model.MoldovaModel
import com.liulishuo.sprout.homepage.discover.view_model.OrderModel

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Every method is a suspend function, so callers must run it inside a coroutine; Retrofit builds
 * the implementation from these annotations.
 */
interface DiscoverApi {

    /**
     * Paged lesson list: both arguments become query parameters, so pageSize=10 and page=2 request
     * ?pageSize=10&page=2.
     */
    @GET("/lingokids/extension/lessons")
    suspend fun getExtensionLessons(
        @Query("pageSize") pageSize: Int,
        @Query("page") page: Int,
    ): ExtensionLessonModel?

    @GET("/lingokids/extension/category/lessons")
    suspend fun getCategoryExtensionLessons(
        @Query("size") size: Int,
    ): CategoryExtensionLessonListModel?

    @GET("/storage/shared/json")
    suspend fun getGridCloud(
        @Query("path") path: String = "/sprout-native/discovery_page_grid_config.json"
    ): GridModel?

    @GET("/storage/shared/json")
    suspend fun getDiscoverOrder(
        @Query("path") path: String = "/sprout-native/discover_order.json"
    ): OrderModel?

    @GET("/moldova/video/all")
    suspend fun getMoldovaVideos(): MoldovaModel?

    @GET("/lingokids/dailysong/lesson/recommendation")
    suspend fun getDailySong(): DailySongModel?

    @GET("/lingokids/compatreaders/lessons/recommendation")
    suspend fun getDailyReaders(): DailyReadersModel?

    @GET("/lingokids/dailyword/entry")
    suspend fun getDailyWordEntry(): DailyWordEntryModel?

    @GET("/lingokids/goodnightstory/recommendation")
    suspend fun getGoodnightStory(): GoodnightStoryModel?

    @GET(" /lingokids/leofm/audios/random")
    suspend fun getLeoFMRecommend(): LeoFMRecommendModel?
}
