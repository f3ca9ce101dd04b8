/*
 * Declares the Retrofit endpoint that fetches home advertisement rows as an RxJava Single, along
 * with the response types the JSON is read into.
 */
package com.liulishuo.sprout.homepage.home.homeBanner

import com.liulishuo.sprout.SPKeepable
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface HomeBannerApi {


    /**
     * position 1代表首页轮播的位置,roleDimension 为所选的入学角色
     */
    @GET("/advertisement")
    fun getHomeBanner(
        @Query("position") position: Int = 1,
        @Query(
            "roleDimension"
        ) roleDimension: Int
    ): Single<Banners>

    data class Banners(val rows: List<Rows>) : SPKeepable

    /**
     * One banner entry; HomeBannerViewModel copies its picture URLs, jumpURL and priority into
     * BannerContent.
     */
    data class Rows(
        val title: String,
        val roleDimension: Int,
        val priority: Int,
        val pictureURL: String,
        val largePictureURL: String,
        val jumpURL: String,
    ) : SPKeepable
}
