package com.liulishuo.sprout.phoneRegister

import com.google.gson.JsonElement
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.User
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Phone sign-in and phone binding on the app's own server: an SMS code is asked for a number
 * (answered with a captcha challenge once too many were asked), a code signs in or binds the
 * number, and the signed-in user is read back.
 */
interface PhoneLoginApi {

    /** Answers {"success": ...} when the code was sent, otherwise the captcha fields. */
    @POST("/users/mobile/verify_code")
    fun getCode(@Body param: VerifyCodeParam): Single<JsonElement>

    @POST("/users/mobile/login")
    fun phoneLogin(@Body param: PhoneLoginParam): Single<User>

    @POST("/users/mobile/captcha")
    fun geetestVerify(@Body param: RecaptchaParam): Single<JsonElement>

    @POST("/users/bind_mobile/verify_code")
    fun getBindMobileCode(@Body param: VerifyCodeParam): Single<BindMobileState>

    @POST("/users/bind_mobile")
    fun bindMobile(@Body param: PhoneLoginParam): Single<BindMobileState>

    @GET("/users")
    fun getUserInfo(): Single<User>

    data class VerifyCodeParam(val mobile: String) : SPKeepable

    data class PhoneLoginParam(val mobile: String, val code: String) : SPKeepable

    /** The solved captcha, with the uuid of the challenge it answers. */
    data class RecaptchaParam(
        val challenge: String,
        val validate: String,
        val seccode: String,
        val uuid: String
    ) : SPKeepable

    /** The server's answer to a bind step; "ok" when it was taken. */
    data class BindMobileState(val success: String?) : SPKeepable
}
