/*
 * A Retrofit interface that GETs /phonics/levels and emits the list of level/state pairs once
 * through an RxJava Single.
 */
package com.liulishuo.sprout

import io.reactivex.Single
import retrofit2.http.GET

interface LevelsApi {
    data class Level(val level:Int, val state: Int): SPKeepable

    @GET("/phonics/levels")
    fun fetchLevels(): Single<List<Level>>

}
