/*
 * Declares the network call that fetches the child's coin amount.
 */
package com.liulishuo.sprout.course.datasource

import retrofit2.http.GET

interface CourseApi {

    @GET("/users/child/coin")
    suspend fun getCoinAmount(): CoinAmount
}
