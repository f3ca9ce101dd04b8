/*
 * Wraps the phone login API for the register screen, turning Rx Singles into Result values or User
 * objects and saving user state through the user manager. The verify-code and bind calls read a
 * server error code from an HTTP error body and map it to a typed exception. Any other throwable
 * is passed on unchanged as Result.err. Login saves the returned user, then emits freshly fetched
 * user info. A successful mobile bind updates the current user's bind record, which needs a
 * logged-in current user.
 */
package com.liulishuo.sprout.phoneRegister

import com.google.gson.JsonElement
import com.liulishuo.sprout.Bind
import com.liulishuo.sprout.IUserManager
import com.liulishuo.sprout.base.Result
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.Wechat
import com.liulishuo.sprout.api.ServiceLocator
import com.liulishuo.sprout.network.ResponseErrorCodes
import com.liulishuo.sprout.utils.formatMobile

import io.reactivex.Single

import org.json.JSONException
import org.json.JSONObject

import retrofit2.HttpException

/**
 * Both dependencies default to ServiceLocator and the UserManager object, so callers or tests can
 * pass their own.
 */
class PhoneRegisterDataSource(private val phoneLoginApi: PhoneLoginApi =
                                  ServiceLocator.get(PhoneLoginApi::class.java),
                              val userManager: IUserManager = UserManager)
    : PhoneRegisterContract.DataSource {

    override fun obtainVerifyCode(phoneNum: String): Single<Result<Unit, Throwable>> {
        return phoneLoginApi.getCode(PhoneLoginApi.VerifyCodeParam(phoneNum))
                .map<Result<Unit, Throwable>> {
                    // The response is parsed from its string form with org.json rather than read
                    // as a Gson tree.
                    val resultJson = JSONObject(it.toString())

                    // a non-empty "success" field means no captcha challenge is required
                    fun isRight(): Boolean {
                        // A missing "success" key makes getString throw, and that is caught here
                        // as false.
                        return try {
                            val success = resultJson.getString("success")
                            !(success == null || success.length == 0)
                        } catch (e: JSONException) {
                            false
                        }
                    }

                    if (isRight()) {
                        Result.ok(Unit)
                    } else {
                        // If there is no success field, the four captcha fields must all be
                        // present, or getString or getBoolean throws a JSONException, which
                        // onErrorReturn hands back as Result.err.
                        val challenge = resultJson.getString("challenge")
                        val gt = resultJson.getString("gt")
                        val new_captcha = resultJson.getBoolean("new_captcha")
                        val uuid = resultJson.getString("uuid")

                        // Throwing inside map sends the exception to onErrorReturn below; it is
                        // not an HttpException, so it comes out as Result.err still carrying the
                        // challenge data.
                        throw ReachApiLimitException(challenge, gt, new_captcha, uuid)
                    }
                }
                .onErrorReturn {
                    if (it is HttpException) {
                        val error = it.response()?.errorBody()
                        val errorCode = ResponseErrorCodes.parseErrorCode(error)
                        // Server code 11011 means the rate limit was hit; every other HTTP error
                        // code becomes NetWorkErrorException.
                        if (errorCode == 11011) {
                            Result.err(ReachApiLimitNetException())
                        } else {
                            Result.err(NetWorkErrorException())
                        }
                    } else {
                        Result.err(it)
                    }
                }
    }

    override fun phoneLogin(phoneLogin: PhoneLoginApi.PhoneLoginParam): Single<User> {
        return phoneLoginApi.phoneLogin(phoneLogin)
                .flatMap {
                    refreshUser(it)
                    getUserInfo()
                }
    }

    override fun geetestVerify(recaptchaParam: PhoneLoginApi.RecaptchaParam): Single<JsonElement> {
        return phoneLoginApi.geetestVerify(recaptchaParam)
    }

    override fun getBindMobileCode(phoneNum: String): Single<Result<PhoneLoginApi.BindMobileState,
            Throwable>> {
        return phoneLoginApi.getBindMobileCode(PhoneLoginApi.VerifyCodeParam(phoneNum))
                .map<Result<PhoneLoginApi.BindMobileState, Throwable>> {
                    Result.ok(it)
                }
                .onErrorReturn {
                    if (it is HttpException) {
                        val error = it.response()?.errorBody()
                        val errorCode = ResponseErrorCodes.parseErrorCode(error)
                        when (errorCode) {
                            // Code 11011 here yields ReachApiLimiException, a different class from
                            // the one obtainVerifyCode returns, so callers must check the type
                            // that belongs to each method.
                            11011 -> Result.err(ReachApiLimiException())
                            11013 -> Result.err(PhoneNumNotLegalException())
                            11021 -> Result.err(PhoneNumAlreadyBindByOtherException())
                            else -> Result.err(NetWorkErrorException())
                        }
                    } else {
                        Result.err(it)
                    }
                }
    }

    override fun bindMobile(phoneLogin: PhoneLoginApi.PhoneLoginParam): Single<Result<PhoneLoginApi
    .BindMobileState, Throwable>> {
        return phoneLoginApi.bindMobile(phoneLogin)
                .map<Result<PhoneLoginApi.BindMobileState, Throwable>> {
                    // This runs only after a successful response; if refreshUserBind throws,
                    // onErrorReturn turns that into Result.err even though the server bind
                    // succeeded.
                    refreshUserBind(phoneLogin.mobile)
                    Result.ok(it)
                }
                .onErrorReturn {
                    if (it is HttpException) {
                        val error = it.response()?.errorBody()
                        val errorCode = ResponseErrorCodes.parseErrorCode(error)
                        when (errorCode) {
                            11012 -> Result.err(VerificationCodeErrorException())
                            11020 -> Result.err(UserAlreadyBindPhoneNumException())
                            11021 -> Result.err(PhoneNumAlreadyBindByOtherException())
                            else -> Result.err(NetWorkErrorException())
                        }
                    } else {
                        Result.err(it)
                    }
                }
    }

    override fun getUserInfo(): Single<User> {
        return phoneLoginApi.getUserInfo()
    }

    override fun putUser(user: User) {
        // Unlike refreshUser, this copies the manager's current token onto the incoming user
        // before saving, so the session token is kept.
        user.token = userManager.token
        userManager.saveUser(user)
    }

    override fun refreshUser(user: User) {
        userManager.saveUser(user)
    }

    override fun refreshUserBind(phoneNum: String) {
        // The !! requires a logged-in current user; without one this throws a
        // NullPointerException.
        val user = userManager.currentUser!!
        val formatPhone = formatMobile(phoneNum)
        if (user.bind == null) {
            // With no bind record yet, a new one is made from the formatted phone and an empty
            // Wechat value.
            user.bind = Bind(formatPhone, Wechat(""))
        } else {
            user.bind!!.mobile = formatPhone
        }
        userManager.saveUser(user)
    }

    /**
     * Carries the captcha challenge fields from the verify-code response so the caller can run a
     * verification, for example through geetestVerify.
     */
    class ReachApiLimitException : Exception {
        val challenge: String
        val gt: String
        val new_captcha: Boolean
        val uuid: String

        constructor(challenge: String, gt: String, new_captcha: Boolean, uuid: String) {
            this.challenge = challenge
            this.gt = gt
            this.new_captcha = new_captcha
            this.uuid = uuid
        }
    }

    class ReachApiLimitNetException : Exception()

    class NetWorkErrorException : Exception()

    class ReachApiLimiException : Exception()

    class PhoneNumNotLegalException : Exception()

    /*
     * bind mobile action error
     * */
    class VerificationCodeErrorException : Exception()

    class UserAlreadyBindPhoneNumException : Exception()

    class PhoneNumAlreadyBindByOtherException : Exception()

}
