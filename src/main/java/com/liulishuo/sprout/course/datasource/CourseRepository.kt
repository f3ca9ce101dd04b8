/*
 * Supplies course data: coin amounts and a trial expiry reminder come from network services, while
 * one boolean flag is kept in shared preferences under a single key that isExpired reads and
 * setHallShowState writes. The near-expiry check decodes punch-in data, tests its time window
 * against the current time, and combines the result with today's punch-in status.
 */
package com.liulishuo.sprout.course.datasource

import android.util.Base64
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.homepage.home.today_course.PunchInData
import com.liulishuo.sprout.homepage.home.today_course.TodayCourseApi
import com.liulishuo.sprout.jsonparse.GsonCommonUtils
import com.liulishuo.sprout.utils.sharedPreferences
import java.net.URLDecoder
import kotlin.text.Charsets
import retrofit2.Response
import retrofit2.http.GET

class CourseRepository(
        private val courseApi: CourseApi =
                Api.createNormalService(CourseApi::class.java),
) : ICourseRepository {

    private val cloudApi = Api.createNormalService(CloudApi::class.java)
    private val todayCourseApi = Api.createNormalService(TodayCourseApi::class.java)

    override suspend fun getCoinAmount(): CoinAmount = courseApi.getCoinAmount()

    override suspend fun getExpireRemind(): ExpireRemind {
        val resp = cloudApi.getTrialSessionConfig()
        val defaultErrorRemind = ExpireRemind(
                targetUrl = "https://shop.example/year-sale",
                buttonTitle = "去购买",
                subtitleForExpired = "购买年课获取更多优质课程",
                subtitleForNearExpired = "购买获取更多优质课程",
                trialExpireDaysMeasurement = 3
        )
        // A failed response and an empty body both yield the default reminder.
        if (!resp.isSuccessful) return defaultErrorRemind
        return resp.body() ?: defaultErrorRemind
    }

    /**
     * Reads the flag that setHallShowState writes; it is false when never set.
     */
    override suspend fun isExpired(): Boolean =
            SproutApplication.instance.sharedPreferences()
                    .getBoolean(HOME_IGNORE_JOIN_CLASS_KEY, false)
    override suspend fun setHallShowState(show: Boolean) {
        SproutApplication.instance.sharedPreferences().edit()
                .putBoolean(HOME_IGNORE_JOIN_CLASS_KEY, show)
                .apply()
    }

    override suspend fun isNearExpired(): Boolean {
        // Any failure while fetching, decoding or parsing yields false instead of throwing.
        var isNearExpired = runCatching {
            val punchInData = todayCourseApi.getPunchInDataCloud()

            // The content is Base64 around URL-encoded JSON, so it is decoded in that order.
            val decodeStr = Base64.decode(punchInData.content, Base64.DEFAULT).toString(Charsets.UTF_8)
            val jsonData = URLDecoder.decode(decodeStr, "UTF-8")
            val content: PunchInData? = GsonCommonUtils.fromJson(jsonData, PunchInData::class.java)

            // Missing data gives an empty window (start MAX, end MIN), so the check is false.
            val startTime = content?.punchInStartTime ?: Long.MAX_VALUE
            val endTime = content?.punchInExpireTime ?: Long.MIN_VALUE

            // Times are compared in seconds, e.g. 5500 ms becomes 5.
            val current = System.currentTimeMillis() / 1000
            startTime <= current && endTime >= current
        }.getOrDefault(false)

        // This call is outside runCatching, so a failure here reaches the caller.
        val punchIn = todayCourseApi.getPunchIn()

        return !punchIn.punchedInToday && isNearExpired
    }
    
    companion object {
        const val HOME_IGNORE_JOIN_CLASS_KEY = "home_ignore_join_class"
    }

    private interface CloudApi {

        @GET("/storage/shared/json?path=/sprout-native/course_trial_session_biz_config.json")
        suspend fun getTrialSessionConfig(): Response<ExpireRemind>
    }
}
