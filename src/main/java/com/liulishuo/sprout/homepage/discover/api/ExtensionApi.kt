/*
 * Posts CloudApi's lesson-id config as the request body to a batch endpoint, returning the
 * unparsed JSON reply.
 */
package com.liulishuo.sprout.homepage.discover.api

import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.POST

interface ExtensionApi {

    @POST("/api/extension/lessons/batch_get")
    suspend fun batchGetLessons(@Body config: CloudApi.ExtensionRecommendConfig): JsonElement

}
