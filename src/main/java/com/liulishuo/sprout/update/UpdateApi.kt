/*
 * Declares the Retrofit endpoint that returns the latest Android package for a channel as a single
 * UpdateModel with version, message and download URL.
 */
package com.liulishuo.sprout.update

import com.liulishuo.sprout.SPKeepable
import io.reactivex.Single
import java.io.Serializable
import retrofit2.http.GET
import retrofit2.http.Query

interface UpdateApi {

    @GET("/phonics/configs/android_apks/latest")
    fun getLatestVersion(@Query("channel") channel: String): Single<UpdateModel>

    data class UpdateModel(
        val versionCode: Int,
        val versionName: String,
        val channel: String,
        val updateMessage: String,
        val downloadUrl: String
    ) : SPKeepable, Serializable
}
