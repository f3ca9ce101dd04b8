/*
 * Retrofit endpoint that POSTs a Children body to /users/child and emits the created Children.
 */
package com.liulishuo.sprout.submitChildInfo

import com.liulishuo.sprout.Children
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface SubmitChildInfoApi {
    @POST("/users/child")
    fun createChild(@Body children: Children): Single<Children>
}
