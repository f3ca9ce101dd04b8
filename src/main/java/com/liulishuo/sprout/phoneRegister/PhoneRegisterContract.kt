package com.liulishuo.sprout.phoneRegister

import com.google.gson.JsonElement
import com.liulishuo.sprout.User
import com.liulishuo.sprout.base.Result
import io.reactivex.Single

/**
 * What phone sign-in and phone binding ask of their data: codes, sign-in, captcha, binding, and
 * keeping the stored user in step with the server.
 */
interface PhoneRegisterContract {

    interface DataSource {
        /** Never signals onError: a failure, the captcha challenge included, comes as Result.err. */
        fun obtainVerifyCode(phoneNum: String): Single<Result<Unit, Throwable>>

        fun phoneLogin(phoneLogin: PhoneLoginApi.PhoneLoginParam): Single<User>

        fun geetestVerify(recaptchaParam: PhoneLoginApi.RecaptchaParam): Single<JsonElement>

        fun getBindMobileCode(phoneNum: String): Single<Result<PhoneLoginApi.BindMobileState, Throwable>>

        fun bindMobile(phoneLogin: PhoneLoginApi.PhoneLoginParam): Single<Result<PhoneLoginApi.BindMobileState, Throwable>>

        fun getUserInfo(): Single<User>

        /** Stores [user] under the current token. */
        fun putUser(user: User)

        fun refreshUser(user: User)

        /** Writes the bound number into the stored user. */
        fun refreshUserBind(phoneNum: String)
    }
}
