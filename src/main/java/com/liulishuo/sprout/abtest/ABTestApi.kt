/*
 * Retrofit service for the A/B test endpoints. Two per-test lookups take a department, a user id
 * and a test name: one plain and one using the modulus endpoint. Each returns the variation name
 * wrapped in ABTestResult. A third call returns every choice for one user as a string map.
 */
package com.liulishuo.sprout.abtest

import com.liulishuo.sprout.SPKeepable
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface ABTestApi {
    @GET("/choice")
    fun getABTestResult(@Query("dept") dept: String,
                        @Query("userUid") userUid: String,
                        @Query("abTestName") featureName: String): Single<ABTestResult>

    @GET("/choice/modulus")
    fun getABTestResultWithModulus(@Query("dept") dept: String,
                                   @Query("userUid") userUid: String,
                                   @Query("abTestName") featureName: String): Single<ABTestResult>


    @GET("/chooseAll")
    fun getAllChoices(@Query("userUid") userUid: String): Single<Map<String, String>>

    data class ABTestResult(val abTestVariationName: String) : SPKeepable
}
