/*
 * Declares Retrofit suspend endpoints for the learned-history screens, so each call must run in a
 * coroutine. They form two list-then-detail pairs: units, then the classes of a unit; sessions,
 * then the episodes of a session.
 */
package com.liulishuo.sprout.homepage.home.history_course

import com.liulishuo.sprout.homepage.home.model.LearnedAixClassesModel
import com.liulishuo.sprout.homepage.home.model.LearnedAixUnitsModel
import com.liulishuo.sprout.homepage.home.model.LearnedPhonicsEpisode
import com.liulishuo.sprout.homepage.home.model.LearnedPhonicsSession
import retrofit2.http.GET
import retrofit2.http.Query

interface LearnedHistroyApi {

    @GET("/aix/learned/units")
    suspend fun getLearnedAixUnits(): LearnedAixUnitsModel

    @GET("/aix/learned/classes")
    suspend fun getLearnedAixClasses(@Query("unitId") unitId: String): LearnedAixClassesModel

    @GET("/phonics/learned/sessions")
    suspend fun getLearnedPhonicsSessions(): LearnedPhonicsSession

    @GET("/phonics/learned/episodes")
    suspend fun getLearnedPhonicsEpisodes(@Query("sessionId") sessionId: String): LearnedPhonicsEpisode
}
