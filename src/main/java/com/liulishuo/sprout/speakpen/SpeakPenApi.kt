package com.liulishuo.sprout.speakpen

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The backend calls of the speak pen: the device-SDK login signs, the bind state, bind and
 * unbind. The tree names the calls but not their paths; the paths here are this project's own.
 */
interface SpeakPenApi {

    @GET("api/talking_pen/login_info")
    fun getLoginInfo(): Observable<SpeakPenLoginInfo>

    @GET("api/talking_pen/state")
    fun getSpeakPenState(): Observable<SpeakPenStateModel>

    @POST("api/talking_pen/bind")
    fun bind(@Body request: BindSpeakPenRequest): Observable<BindSpeakPenModel>

    @POST("api/talking_pen/unbind")
    fun unbind(): Observable<UnbindSpeakPenModel>
}
