/*
 * Retrofit endpoints, called as suspend functions, for the user's current roadmap level and a
 * shared JSON config whose path is an overridable query default; both results are nullable.
 */
package com.liulishuo.sprout.submitChildInfo.registerGuide.api

import com.liulishuo.sprout.submitChildInfo.registerGuide.viewModel.CurrentLevel
import com.liulishuo.sprout.submitChildInfo.registerGuide.viewModel.RegisterGuideData
import retrofit2.http.GET
import retrofit2.http.Query

interface RegisterGuideApi {

    @GET("/aix/roadmap/current_level")
    suspend fun getCurrentLevel(): CurrentLevel?

    @GET("/storage/shared/json")
    suspend fun getRegisterGuideCloud(@Query("path") path: String = "/sprout-native/register_level_recommend_config.json"): RegisterGuideData?
}
