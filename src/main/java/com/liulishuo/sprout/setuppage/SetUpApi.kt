/*
 * Retrofit endpoint that ends the server session via an HTTP DELETE.
 */
package com.liulishuo.sprout.setuppage

import io.reactivex.Completable

import retrofit2.http.DELETE

interface SetUpApi {
    @DELETE("/sessions")
    fun logOut() : Completable
}
