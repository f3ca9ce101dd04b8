/*
 * Declares a Retrofit service with two POST calls, each sending one of the nested data classes as
 * the request body. Both return Single<Response<Void>>, so callers get the HTTP status and headers
 * but no parsed response body.
 */
package com.liulishuo.sprout.aix.local

import com.liulishuo.sprout.SPKeepable
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AixApi {
    /**
     * 保存学习进度
     */
    @POST("/aix/learningprogress")
    fun saveLearningProgress(@Body params: LearningProgressParams): Single<Response<Void>>

    /**
     * 学习上报接口
     */
    @POST("/aix/roadmap/aiclass/finish")
    fun finishClass(@Body params: FinishClassParams): Single<Response<Void>>

    /**
     * Body for finishClass; startAtMsec is a String rather than a number, so callers format the
     * start time themselves.
     */
    data class FinishClassParams(
            val courseType: Int,//课程类型
            val lessonId: String,//课程Id
            val startAtMsec: String,//开始学习时间
            val coin: Int,//课程奖励成长值
            val awardSegmentIds: List<String>
    ) : SPKeepable

    data class LearningProgressParams(
            val courseType: Int,//课程类型
            val lessonId: String,//课程Id
            val courseVersion: String,//课程版本
            val learningProgress: String//学习进度
    ) : SPKeepable
}
