/*
 * Retrofit GET endpoints for parent-center data, each returning an RxJava Observable. Every path
 * starts with "/", so Retrofit resolves it from the root of the base URL's host.
 */
package com.liulishuo.sprout.parentcenter

import com.liulishuo.sprout.User
import com.liulishuo.sprout.submitChildInfo.registerGuide.viewModel.CurrentLevel
import io.reactivex.Observable
import retrofit2.http.GET

interface PatriarchApi {

    @GET("/report/learning/weekly")
    fun getWeeklyReport(): Observable<LearnReport>

    @GET("/users")
    fun getUser(): Observable<User>

    @GET("/aix/roadmap/current_level")
    fun getAixCurrentLevel(): Observable<CurrentLevel>

    @GET("/phonics/current_level")
    fun getPhonicsCurrentLevel(): Observable<CurrentPhonicsLevel>

    @GET("/api/order/aix/earliest")
    fun getEarliestAixOrder(): Observable<EarliestAixOrder>
}
