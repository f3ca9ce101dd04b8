/*
 * Fetches the home-page banner carousels through the DMP manager and exposes them as an
 * Observable. Each subscription issues one remote request for a single resource id under the
 * MainPage page name. A successful response is parsed from JSON into BannerData and its carousels
 * are emitted, while a missing, malformed or empty payload yields an empty list rather than an
 * error. Only a failure reported through the callback's onError reaches subscribers as an error.
 */
package com.liulishuo.sprout.homepage.home.courseGuide

import com.google.gson.JsonArray
import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.SuccessResult
import com.liulishuo.sprout.dmp.DMPDataCallback
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.dmp.DMPManager.DMPResourceData
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.view.bannerview.model.BannerContent
import com.liulishuo.sprout.view.bannerview.model.BannerData

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 主页Banner数据
 */
class CourseGuideDataSource(private val dmpManager: DMPManager = DMPManager) : CourseDataSource {
    private val dmpResourceId = 10072
    private val pageName = "MainPage"

    override fun getBannerData(): Observable<List<BannerContent>> {
        return Observable.create(ObservableOnSubscribe<List<BannerContent>> { emitter ->
            dmpManager.getRemoteResource(listOf(dmpResourceId), pageName, callback = object: DMPDataCallback {
                override fun onSuccess(data: DMPResourceData?, successResult: SuccessResult) {
                    try {
                        // Reads only the first resource and its first content entry; null data or
                        // an empty list throws here and ends in the catch below, which emits an
                        // empty list.
                        val json =
                            data!![0].contents[0].resourceContent

                        val bannerData = JsonHelper.fromJson<BannerData>(json, BannerData::class.java)
                        if (bannerData?.carousels.isNullOrEmpty()) {
                            emitter.onNext(ArrayList())
                        } else {
                            emitter.onNext(bannerData!!.carousels)
                        }
                    } catch (e: Exception) {
                        emitter.onNext(ArrayList())
                    }
                }

                override fun onError(errorResult: ErrorResult) {
                    // Wraps the DMP error message in a plain Exception for the stream.
                    emitter.onError(Exception(errorResult.msg))
                }
            })
        })
    }

    private interface API {
        @GET("/storage/shared/json")
        fun getSharedCourseCloud(@Query("path") path: String = "/sprout-native/home_course_list_config.json"): Single<JsonArray>
    }
}
