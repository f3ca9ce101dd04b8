/*
 * CloudApi over the /storage/file endpoints, forwarding fetch and upload unchanged to a Retrofit
 * service built from the nested API interface.
 */
package com.liulishuo.sprout.cloud

import com.liulishuo.sprout.api.Api

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

class CloudApiPublic : CloudApi {
    /**
     * A new service is built per instance, and CloudSetting.api creates a new instance on every
     * call.
     */
    private val api = Api.createNormalService(API::class.java)

    override fun fetch(path: String): Single<CloudApi.Data> {
        return api.fetch(path)
    }

    override fun upload(data: CloudApi.UploadData): Single<CloudApi.UploadBack> {
        return api.upload(data)
    }

    /**
     * The GET carries the file path as a query parameter; the POST carries the whole UploadData as
     * its body.
     */
    interface API {
        @POST("/storage/file")
        fun upload(@Body param: CloudApi.UploadData): Single<CloudApi.UploadBack>

        @GET("/storage/file")
        fun fetch(@Query("path") path: String): Single<CloudApi.Data>
    }
}
