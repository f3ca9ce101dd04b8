package com.liulishuo.sprout.api

import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * The one service behind [NetWork.request]: web and Flutter pages name the path and the method
 * themselves, so each method takes the path relative to the host's base URL and the JSON the page
 * sent (as the query of a GET, as the body of the others).
 */
interface RequestBridgeService {

    @GET
    fun get(@Url path: String, @QueryMap params: Map<String, String>): Call<JsonElement>

    @POST
    fun post(@Url path: String, @Body params: JsonElement?): Call<JsonElement>

    @PUT
    fun put(@Url path: String, @Body params: JsonElement?): Call<JsonElement>

    @PATCH
    fun patch(@Url path: String, @Body params: JsonElement?): Call<JsonElement>

    @HTTP(method = "DELETE", hasBody = true)
    fun delete(@Url path: String, @Body params: JsonElement?): Call<JsonElement>
}
