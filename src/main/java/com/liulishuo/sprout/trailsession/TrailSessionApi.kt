/*
 * Declares Retrofit suspend calls for trial session data, with their nested response classes.
 * fetchCurrentLevel sends courseType fixed to 2 in its path and returns a level plus levelId.
 * fetchTrailSessionLessons takes a levelId query parameter, the same field that response carries,
 * and returns AIX lessons and phonics sessions.
 */
package com.liulishuo.sprout.trailsession

import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.jsonparse.StrictKeeppable
import retrofit2.http.GET
import retrofit2.http.Query

interface TrailSessionApi {
    /**
     * 拿试学期LevelId
     * GET /aix/roadmap/current_level
     */
    @GET("/aix/roadmap/current_level?courseType=2")
    suspend fun fetchCurrentLevel(): CurrentLevel

    /** GET /aix_trial_session/roadmap/lessons  */
    @GET("/aix_trial_session/roadmap/lessons")
    suspend fun fetchTrailSessionLessons(
        @Query("levelId") levelId: String
    ): TrailSessionLesson

    data class CurrentLevel(
        val level: String,
        val levelId: String
    ) : SPKeepable

    /**
     * Both lists are nullable, so callers have to handle null as well as empty.
     */
    data class TrailSessionLesson(
        val aixLessons: List<AixLesson>?,
        val phonicsSessions: List<PhonicsSession>?
    ) : StrictKeeppable

    /**
     * Built without them, aihomeworkScore and hasLessonReport default to 0 and false.
     */
    data class AixLesson(
        val levelId: String,
        val lessonId: String,
        val state: Int,
        val titleCn: String,
        val coverPictureUrl: String,
        val aihomeworkScore: Int = 0,
        val classStates: List<ClassState>,
        val hasLessonReport: Boolean = false
    ) : StrictKeeppable

    data class ClassState(
        val classType: Int,
        val classState: Int
    )

    /**
     * studyReportUrl is the only nullable field here.
     */
    data class PhonicsSession(
        val level: Int,
        val state: Int,
        val title: String,
        val coverImageUrl: String,
        val milestoneId: String,
        val sessionId: String,
        val studyReportUrl: String?
    ) : StrictKeeppable
}
