/*
 * Sends an SMS-code answer to an auth challenge. RespondSms holds the answer, and its companion is
 * the StepProcessor that turns one into a POST to baseURL plus the respond-to-challenge path. The
 * reply is decoded as AuthResponse and handled by AuthFlowCallback. Params is a request body that
 * wraps a base RussellRequest and adds the session, the code with its mobile, and the "SMS_CODE"
 * challenge type.
 */
package com.liulishuo.russell

import android.content.Context
import androidx.annotation.Keep
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.network.AuthNetwork

@Keep
data class RespondSms(
    val mobile: String,
    val isSignup: Boolean,
    val session: String,
    val code: String
) {
    @Keep
    class Params(
        val session: String,
        val smsResp: Resp,
        base: RussellRequest
    ) : RussellRequest.Impl(base) {
        data class Resp(
            val code: String,
            val mobile: String
        )

        /**
         * Copies the companion constant onto each Params instance.
         */
        @Suppress("unused")
        val challengeType = RespondSms.challengeType
    }

    object Descriptor : com.liulishuo.russell.Descriptor {
        /**
         * Gives text such as "StepProcessor for SMS_CODE at " followed by the api path.
         */
        override fun toString() = "StepProcessor for $challengeType at $api"
    }

    companion object : StepProcessor<RespondSms, AuthResponse>() {
        const val challengeType = "SMS_CODE"

        val api: String = Russell.Api.respondToAuthChallenge

        override val descriptor: com.liulishuo.russell.Descriptor = Descriptor

        override fun AuthContext.invoke(
            input: RespondSms,
            android: Context,
            callback: (Either<Throwable, AuthResponse>) -> Unit
        ): () -> Unit {
            // Query and headers stay empty, so the request carries its data only in params.
            val params = buildParams(this, input, android)
            val headers = emptyMap<String, String>()
            val disposable = CompositeDisposable()
            val url = baseURL + api
            val query = emptyMap<String, String>()
            // The disposable that tracks the request is also given to AuthFlowCallback, and it is
            // returned as this step's () -> Unit handle.
            disposable.add(
                network.request(
                    AuthNetwork.Params("POST", url, query, headers, params, AuthResponse::class.java),
                    android,
                    AuthFlowCallback(disposable, this, api, headers, params, android, callback)
                )
            )
            return disposable
        }
    }
}
