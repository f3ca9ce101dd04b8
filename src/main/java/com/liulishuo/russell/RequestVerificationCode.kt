/*
 * Asks the auth server to send or check a verification code and turns its reply into a typed
 * challenge. The input's ApiType picks the endpoint path, and the companion processor POSTs the
 * body from buildRequest to baseURL plus that path. The reply is read into RawResponse. Its narrow
 * property then maps the challengeType string to one Response subtype, or to an error. The caller
 * gets back a cancel handle, and the callback receives either a Throwable or a Response.
 */
package com.liulishuo.russell

import android.content.Context

import androidx.annotation.Keep

import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.network.AuthNetwork
import com.liulishuo.russell.network.BaseResponse
import com.liulishuo.russell.network.toEither

open class RequestVerificationCode(
    val target: String,
    val api: ApiType,
    open val isSignup: Boolean
) {
    /**
     * Each subtype fixes the endpoint through api. AuthFlow variants go to
     * Russell.Api.initiateAuth, and Challenge variants go to Russell.Api.respondToAuthChallenge.
     * The token or session each carries is plain data for building the request.
     */
    sealed class ApiType(internal val api: String) {
        sealed class AuthFlow : ApiType(Russell.Api.initiateAuth) {

            object SmsCode : AuthFlow()

            data class BindMobile(val token: String) : AuthFlow()

            data class BindEmail(val token: String) : AuthFlow()
        }

        sealed class Challenge : ApiType(Russell.Api.respondToAuthChallenge) {
            data class VerifyMobile(val session: String) : Challenge()
        }
    }

    object Descriptor : com.liulishuo.russell.Descriptor {
        override fun toString() = "Processor for RequestVerificationCode"
    }

    /**
     * Each subtype's companion challengeType is the exact string narrow compares with
     * RawResponse.challengeType. Every subtype requires a non-null session.
     */
    sealed class Response {

        abstract val session: String

        data class SmsCode(
            override val session: String,
            val challengeInfo: Map<String, Any>?
        ) : Response() {
            companion object {
                const val challengeType = "SMS_CODE"
            }
        }

        data class VerifyCode(
            override val session: String,
            val challengeInfo: Map<String, Any>?
        ) : Response() {
            companion object {
                const val challengeType = "VERIFY_CODE"
            }
        }

        data class Geetest(
            val challengeParams: Map<String, Any>?,
            override val session: String
        ) : Response() {
            companion object {
                const val challengeType = "GEETEST"
            }
        }

        data class AliVerify(
            val challengeParams: Map<String, Any>?,
            override val session: String
        ) : Response() {

            companion object {
                const val challengeType = "ALI_VERIFY"
            }
        }
    }

    @Keep
    class RawResponse(
        val challengeType: String?,
        val challengeParams: Map<String, Any>?,
        val challengeInfo: Map<String, Any>?,
        val session: String?
    ) : BaseResponse() {

        @Keep
        data class GeetestChallengeParams(val challenge: String, val gt: String)

        /**
         * Errors already found by toEither pass through unchanged. Otherwise the challengeType
         * string selects a subtype. A missing required field throws IllegalArgumentException,
         * which the try turns into Left. For example, "GEETEST" with session "s1" and null
         * challengeParams gives Left("null challenge param for Geetest"). A null or unknown
         * challengeType gives Left("Malformed response ...").
         */
        val narrow: Either<Throwable, Response>
            get() = when (val checked = this.toEither()) {
                is Left -> checked
                is Right -> checked.value.let {
                    when (it.challengeType) {
                        // SmsCode, and VerifyCode below, need only a session; challengeInfo may
                        // stay null.
                        Response.SmsCode.challengeType -> try {
                            Right(Response.SmsCode(it.session ?: throw IllegalArgumentException(
                                "null session param for SmsCode"
                            ), challengeInfo))
                        } catch (e: Throwable) {
                            Left(e)
                        }
                        // Geetest, and AliVerify below, need both challengeParams and session.
                        // challengeParams is checked first, so when both are null the error names
                        // the challenge param.
                        Response.Geetest.challengeType -> try {
                            Right(Response.Geetest(it.challengeParams ?: throw IllegalArgumentException(
                                "null challenge param for Geetest"
                            ), it.session ?: throw IllegalArgumentException(
                                "null session param for Geetest"
                            )))
                        } catch (e: Throwable) {
                            Left(e)
                        }
                        Response.AliVerify.challengeType -> try {
                            Right(Response.AliVerify(it.challengeParams ?: throw IllegalArgumentException(
                                "null challenge param for AliVerify"
                            ), it.session ?: throw IllegalArgumentException(
                                "null session param for AliVerify"
                            )))
                        } catch (e: Throwable) {
                            Left(e)
                        }
                        Response.VerifyCode.challengeType -> try {
                            Right(Response.VerifyCode(it.session ?: throw IllegalArgumentException(
                                "null session param for VerifyCode"
                            ), challengeInfo))
                        } catch (e: Throwable) {
                            Left(e)
                        }
                        else -> Left(IllegalArgumentException("Malformed response $this"))
                    }
                }
            }
    }

    /**
     * Request shape for binding an email. authFlow always holds "BIND_EMAIL", and base supplies
     * the fields that RussellRequest.Impl copies in.
     */
    @Keep
    class EmailParams(
        val codeParams: CodeParams,
        val token: String,
        base: RussellRequest
    ) : RussellRequest.Impl(base) {

        val authFlow: String = "BIND_EMAIL"

        data class CodeParams(
            val email: String,
            val timestampSec: Int,
            val sig: String
        )
    }

    /**
     * Request shape for an SMS login code; authFlow always holds "SMS_CODE".
     */
    @Keep
    class SmsParams(
        val smsCodeParams: SMSCodeParams,
        base: RussellRequest
    ) : RussellRequest.Impl(base) {

        @Keep
        data class SMSCodeParams(
            val mobile: String,
            val timestampSec: Int,
            val sig: String
        )

        val authFlow: String = "SMS_CODE"
    }

    /**
     * Same code params as SmsParams plus a token; authFlow always holds "BIND_MOBILE".
     */
    @Keep
    class BindMobileParams(
        val smsCodeParams: SmsParams.SMSCodeParams,
        val token: String,
        base: RussellRequest
    ) : RussellRequest.Impl(base) {

        val authFlow: String = "BIND_MOBILE"
    }

    /**
     * Challenge reply shape; challengeType always holds "VERIFY_MOBILE".
     */
    @Keep
    class VerifyMobileParams(
        val session: String,
        val mobile: String,
        base: RussellRequest
    ) : RussellRequest.Impl(base) {
        val challengeType: String = "VERIFY_MOBILE"
    }

    companion object : StepProcessor<RequestVerificationCode, RequestVerificationCode.Response>() {

        override val descriptor: com.liulishuo.russell.Descriptor = Descriptor

        /**
         * Runs inside an AuthContext, which supplies network and baseURL. The returned function
         * cancels the request.
         */
        override fun AuthContext.invoke(
            input: RequestVerificationCode,
            android: Context,
            callback: (Either<Throwable, RequestVerificationCode.Response>) -> Unit
        ): () -> Unit {
            val api = input.api.api
            val req = buildRequest(input, this, android)

            // Transport or parse failures arrive as Left and go to callback as they are. A
            // RawResponse is narrowed, so callback never sees the raw type.
            val onResponse:
                (Either<Throwable, RequestVerificationCode.RawResponse>) -> Unit =
                { result ->
                    callback(
                        when (result) {
                            is Left -> result
                            is Right -> result.value.narrow
                        }
                    )
                }

            val headers: Map<String, Any> = mapOf()
            // The handle is created before the request so that the same handle can be given to
            // AuthFlowCallback along with api, headers, req and onResponse.
            val disposables = CompositeDisposable()
            // For SmsCode the URL is baseURL followed by Russell.Api.initiateAuth, with no query
            // map and no headers.
            disposables.add(network.request(
                AuthNetwork.Params(
                    "POST",
                    baseURL + api,
                    mapOf(),
                    headers,
                    req,
                    RequestVerificationCode.RawResponse::class.java
                ),
                android,
                AuthFlowCallback(
                    disposables,
                    this, api, headers, req, android, onResponse
                )
            ))
            // Returning the composite lets the caller cancel the request and anything else added
            // to it.
            return disposables
        }
    }
}
