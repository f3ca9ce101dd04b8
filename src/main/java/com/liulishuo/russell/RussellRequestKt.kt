package com.liulishuo.russell

import android.content.Context
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.digest
import com.liulishuo.russell.network.AuthNetwork

/*
 * Request building shared by the steps: the common fields, the signatures and the POST.
 */

/** The fields every request carries, taken from this context. */
fun AuthContext.createRussellRequest(isSignup: Boolean, android: Context): RussellRequest =
    RussellRequest.Impl(poolId, clientPlatform, AuthEnvs.deviceId(this, android), isSignup, appIdKind)

/**
 * Signs [value] for the pool: the timestamp in seconds, and digest(value + digest(poolId +
 * timestamp)) over the same timestamp.
 */
internal fun sign(value: String, poolId: String): Pair<Int, String> {
    val timestampSec = (System.currentTimeMillis() / 1000).toInt()
    val sig = listOf(value, poolId, timestampSec.toString(10)).reduceRight { s1, s2 -> (s1 + s2).digest }
    return timestampSec to sig
}

/** The body of a verification-code request, by the kind of request. */
internal fun buildRequest(input: RequestVerificationCode, context: AuthContext, android: Context): RussellRequest {
    val base = context.createRussellRequest(input.isSignup, android)
    return when (val api = input.api) {
        RequestVerificationCode.ApiType.AuthFlow.SmsCode -> sign(input.target, context.poolId).let { (ts, sig) ->
            RequestVerificationCode.SmsParams(RequestVerificationCode.SmsParams.SMSCodeParams(input.target, ts, sig), base)
        }
        is RequestVerificationCode.ApiType.AuthFlow.BindMobile -> sign(input.target, context.poolId).let { (ts, sig) ->
            RequestVerificationCode.BindMobileParams(
                RequestVerificationCode.SmsParams.SMSCodeParams(input.target, ts, sig), api.token, base
            )
        }
        is RequestVerificationCode.ApiType.AuthFlow.BindEmail -> sign(input.target, context.poolId).let { (ts, sig) ->
            RequestVerificationCode.EmailParams(
                RequestVerificationCode.EmailParams.CodeParams(input.target, ts, sig), api.token, base
            )
        }
        is RequestVerificationCode.ApiType.Challenge.VerifyMobile ->
            RequestVerificationCode.VerifyMobileParams(api.session, input.target, base)
    }
}

/** The body answering an SMS_CODE challenge with the code the user typed. */
internal fun buildParams(context: AuthContext, input: RespondSms, androidContext: Context): RespondSms.Params =
    RespondSms.Params(
        input.session,
        RespondSms.Params.Resp(input.code, input.mobile),
        context.createRussellRequest(input.isSignup, androidContext)
    )

/**
 * POSTs [body] to [api] under the base URL and parses the reply as [R]; the returned action cancels
 * the request.
 */
inline fun <reified R> AuthContext.post(
    api: String,
    headers: Map<String, Any?>,
    body: Any?,
    android: Context,
    noinline callback: (Either<Throwable, R>) -> Unit
): () -> Unit {
    val disposable = CompositeDisposable()
    disposable.add(
        network.request(
            AuthNetwork.Params("POST", baseURL + api, emptyMap(), headers, body, R::class.java),
            android,
            AuthFlowCallback(disposable, this, api, headers, body, android, callback)
        )
    )
    return disposable
}

/** The body of a bind request: the target's number or address with the code and the session. */
internal fun bindParams(context: AuthContext): (BindFinal.Target, BindFinal, Context) -> BindFinal.Params =
    { target, input, android ->
        val deviceId = AuthEnvs.deviceId(context, android)
        when (target) {
            is BindFinal.Target.Mobile -> BindFinal.Params.Mobile(
                target.mobile, input.code, context.clientPlatform, input.session, input.token, deviceId, context.poolId
            )
            is BindFinal.Target.Email -> BindFinal.Params.Email(
                target.email, input.code, context.clientPlatform, input.session, input.token, deviceId, context.poolId
            )
        }
    }
