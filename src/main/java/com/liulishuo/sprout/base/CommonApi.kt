/*
 * Declares Retrofit endpoints for the study-reminder setting, the current user and home popups,
 * plus the data types they send and receive. The reminder is read with a suspend call and written
 * through an RxJava Single, both on one path.
 */
package com.liulishuo.sprout.base

import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.User

import io.reactivex.Observable
import io.reactivex.Single

import kotlinx.serialization.Serializable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface CommonApi {
    @GET("/configs/notification")
    suspend fun getStudyNotification(): StudyNotification?

    @POST("/configs/notification")
    fun postStudyNotification(@Body body: StudyNotification): Single<StudyNotificationResponse>

    @GET("/users")
    fun getUser(): Single<User>

    /* 弹窗通用接口 */
    @GET("/configs/guide_popup")
    fun getHomePopups(): Observable<HomePopups>

    /**
     * popups is nullable, so callers must handle a missing list as well as an empty one.
     */
    @Serializable
    data class HomePopups(
        val popups: List<Popup>?
    ) : SPKeepable

    /**
     * type falls back to 1 and strategyId to null when the payload omits them; both are var, so
     * they can change after decoding.
     */
    @Serializable
    data class Popup(
        val imageUrl: String,
        val name: String,
        val jumpUrl: String,
        var type: Int = 1,
        var strategyId: String? = null
    ) : SPKeepable

    /**
     * Java serialization of a VideoInfo also serializes its CategoryInfo, which is why that class
     * implements java.io.Serializable as well.
     */
    data class VideoInfo(
        val id: String,
        val title: String,
        val videoUrl: String,
        val coverImageUrl: String,
        val durationSec: Int,
        val category: CategoryInfo,
        val shareImageUrl: String
    ) : SPKeepable, java.io.Serializable

    data class CategoryInfo(
        val ageRange: List<String>,
        val scene: List<String>,
        val theme: List<String>,
        val difficulty: List<String>
    ) : SPKeepable, java.io.Serializable

    data class StudyAlarm(
        val studyAlarm: Int
    ) : SPKeepable

    /**
     * The body nests the alarm under notifications, for example notifications with studyAlarm 1.
     */
    data class StudyNotification(
        val notifications: StudyAlarm
    ) : SPKeepable

    data class StudyNotificationResponse(
        val success: String
    ) : SPKeepable
}
