/*
 * Retrofit service whose one GET /users call emits the signed-in User.
 */
package com.liulishuo.sprout.russell

import com.liulishuo.sprout.User
import io.reactivex.Single
import retrofit2.http.GET

interface GetUserService {
  @GET("/users")
  fun fetchUser(): Single<User>
}
