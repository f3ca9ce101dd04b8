/*
 * Starts game screens from an Activity, and for study courses first asks the server whether the
 * lesson or class may be entered. Each study launcher builds a JSON string of the form {"course":
 * ..., "detail": {...}} and passes it to a private gate check. Only if the check returns true does
 * it switch to the main dispatcher and open GameActivity in "study" mode. The gate calls
 * GameCourseApi through Api. An HTTP error is turned into an ApiErrorData, its code is mapped to a
 * toast, and false is returned.
 */
package com.liulishuo.sprout.game

import android.app.Activity
import android.content.Context
import com.google.gson.JsonObject
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.api.ApiErrorData
import com.liulishuo.sprout.api.toApiErrorData
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.http.GET
import retrofit2.http.Query

object GameCourseCheck {

    /**
     * The non-course entries call GameActivity.dispatch with only a mode name, with no parameters
     * and no server check.
     */
    fun Activity.launchGameEva() {
        GameActivity.dispatch(this, "eva")
    }

    fun Activity.launchGamePunchIn() {
        GameActivity.dispatch(this, "punchIn")
    }

    fun Activity.launchGameCalendar() {
        GameActivity.dispatch(this, "calendar")
    }

    suspend fun Activity.launchGameAixCourse(
        levelId: String,
        lessonId: String,
        classType: Int,
        taskType: Int? = null
    ) {
        SproutLog.i("launchGameAixCourse", "launchGameAixCourse $levelId $lessonId $classType")
        // detail always carries levelId, lessonId and classType. It also carries trainingType, but
        // only when taskType is non-null.
        val params = JsonObject().also { json ->
            json.addProperty("course", "aix")
            json.add("detail", JsonObject().also { detail ->
                detail.addProperty("levelId", levelId)
                detail.addProperty("lessonId", lessonId)
                detail.addProperty("classType", classType)
                taskType?.let {
                    detail.addProperty("trainingType", it)
                }
            })
        }.toString()

        // Access is keyed by lessonId. The JSON is built before the check, so it is discarded if
        // entry is refused.
        if (canEnterAixCourse(this, lessonId, classType)) {
            // The gate may return on a background dispatcher, so the Activity launch is forced
            // onto the main thread.
            withContext(Dispatchers.Main) {
                GameActivity.launch(this@launchGameAixCourse, "study", params)
            }
        }
    }

    suspend fun Activity.launchGamePhonicsEpisode(
        levelId: Int,
        milestoneId: String,
        classType: Int,
        sessionId: String,
        episodeId: String
    ) {
        SproutLog.i("launchGamePhonics", "launchGamePhonicsEpisode")
        val params = JsonObject().also { json ->
            json.addProperty("course", "phonics")
            json.add("detail", JsonObject().also { detail ->
                detail.addProperty("levelId", levelId)
                detail.addProperty("milestoneId", milestoneId)
                detail.addProperty("classType", classType)
                detail.addProperty("sessionId", sessionId)
                detail.addProperty("episodeId", episodeId)
            })
        }.toString()

        // Episodes are gated by episodeId, while sessionId and milestoneId are only forwarded to
        // the game.
        if (canEnterPhonicsCourse(this, episodeId, classType)) {
            withContext(Dispatchers.Main) {
                GameActivity.launch(this@launchGamePhonicsEpisode, "study", params)
            }
        }
    }

    suspend fun Activity.launchGamePhonicsAssessment(
        levelId: Int,
        milestoneId: String,
        classType: Int
    ) {
        SproutLog.i("launchGamePhonics", "launchGamePhonicsAssessment")
        val params = JsonObject().also { json ->
            json.addProperty("course", "phonics")
            json.add("detail", JsonObject().also { detail ->
                detail.addProperty("levelId", levelId)
                detail.addProperty("milestoneId", milestoneId)
                detail.addProperty("classType", classType)
            })
        }.toString()

        // Assessments have no episode, so milestoneId is sent as the classId for the phonics gate.
        if (canEnterPhonicsCourse(this, milestoneId, classType)) {
            withContext(Dispatchers.Main) {
                GameActivity.launch(this@launchGamePhonicsAssessment, "study", params)
            }
        }
    }

    suspend fun Activity.launchGamePhonicsPlayground(
        levelId: Int,
        milestoneId: String,
        classType: Int,
        sessionId: String
    ) {
        SproutLog.i("launchGamePhonics", "launchGamePhonicsPlayground")
        val params = JsonObject().also { json ->
            json.addProperty("course", "phonics")
            json.add("detail", JsonObject().also { detail ->
                detail.addProperty("levelId", levelId)
                detail.addProperty("milestoneId", milestoneId)
                detail.addProperty("classType", classType)
                detail.addProperty("sessionId", sessionId)
            })
        }.toString()

        // Unlike the other study launchers, this one has no server gate and no dispatcher switch.
        // It opens GameActivity on whatever thread the caller's coroutine uses.
        GameActivity.launch(this, "study", params)
    }

    /**
     * Returns true when the request completes without throwing, because the response body is
     * ignored. Any exception yields false. Only HttpException errors produce a toast; other
     * failures are only logged.
     */
    private suspend fun canEnterPhonicsCourse(
        context: Context,
        classId: String,
        classType: Int
    ): Boolean {
        try {
            val service = Api.createServiceWithOptions(GameCourseApi::class.java)
            // The result is unused; this call serves purely as an allowed-or-throws probe.
            service.canLearnPhonicsClass(classId, classType)
            return true
        } catch (e: Exception) {
            SproutLog.e(
                "canEnterPhonicsCourse",
                "canEnterPhonicsCourse", e
            )
            if (e is HttpException) {
                showPhonicsCourseMsg(e.toApiErrorData(), context)
            }
            return false
        }
    }

    /**
     * Works like canEnterPhonicsCourse but calls the aix endpoint, whose query parameter is named
     * lessonId.
     */
    private suspend fun canEnterAixCourse(
        context: Context,
        classId: String,
        classType: Int
    ): Boolean {
        try {
            val service = Api.createServiceWithOptions(GameCourseApi::class.java)
            service.canLearnAixLesson(classId, classType)
            return true
        } catch (e: Exception) {
            SproutLog.e("canEnterAixCourse", "canEnterAixCourse", e)
            if (e is HttpException) {
                showAixCourseMsg(e.toApiErrorData(), context)
            }
            return false
        }
    }

    /**
     * Maps the server error code to a fixed message. For example, 19006 and 19008 share one text,
     * and any unlisted code falls to the final default message.
     */
    private suspend fun showAixCourseMsg(data: ApiErrorData, context: Context) {
        val errorMsg = when (data.errorCode) {
            98001 -> "没有可学的课程了，快去购买吧～"
            19002 -> "阿欧，Leo迷路了，请刷新重试一下吧 "
            19005 -> "该课程未解锁"
            19006,
            19008 -> "还没有解锁哦"
            19007 -> "今天复习量已超标，请明天再来"
            else -> "未知错误"
        }
        // Toasts must be shown on the main thread, and this runs from the gate's coroutine.
        withContext(Dispatchers.Main) {
            ToastUtil.showShort(context, errorMsg)
        }
    }

    /**
     * The phonics course recognises fewer codes than aix. For example, 19005 would reach the
     * default message here.
     */
    private suspend fun showPhonicsCourseMsg(data: ApiErrorData, context: Context) {
        val errorMsg = when (data.errorCode) {
            98001 -> "没有可学的课程了，快去购买吧～ "
            98003 -> "还没有解锁哦"
            else -> "未知错误"
        }
        withContext(Dispatchers.Main) {
            ToastUtil.showShort(context, errorMsg)
        }
    }

    /**
     * Both endpoints are declared as returning Any?, because callers only care whether the call
     * throws.
     */
    private interface GameCourseApi {

        @GET(value = "/phonics/class/can_learn")
        suspend fun canLearnPhonicsClass(
            @Query("classId") classId: String,
            @Query("classType") classType: Int
        ): Any?

        @GET(value = "/aix/lesson/can_learn")
        suspend fun canLearnAixLesson(
            @Query("lessonId") lessonId: String,
            @Query("classType") classType: Int
        ): Any?
    }
}
