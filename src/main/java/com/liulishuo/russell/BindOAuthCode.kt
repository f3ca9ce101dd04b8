/*
 * Binds a third-party OAuth account. The input is turned into bind params and posted to the
 * account-binding endpoint, and the outcome is reported. The companion is the step processor: it
 * sends the request through the context's network and routes the reply through AuthFlowCallback
 * into onResponse.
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

data class BindOAuthCode(
    val provider: String,
    val appId: String,
    val code: String,
    val token: String,
    val isSignup: Boolean
) {
    object Descriptor : com.liulishuo.russell.Descriptor {
        override fun toString() =
            "Processor for ${BindOAuthCode.api}"
    }

    companion object : StepProcessor<BindOAuthCode, Response>() {
        val api: String = Russell.Api.bindAccount

        override val descriptor: Descriptor = Descriptor

        override operator fun AuthContext.invoke(
            input: BindOAuthCode,
            android: Context,
            callback: (Either<Throwable, Response>) -> Unit
        ): () -> Unit {
            val params = input.toBindParams(this, android)
            // Network failures pass through unchanged; a received Response is converted with
            // toEither before it reaches the caller.
            val onResponse: (Either<Throwable, Response>) -> Unit = { result ->
                callback(
                    when (result) {
                        is Left -> result
                        is Right -> result.value.toEither()
                    }
                )
            }
            val headers = mapOf<String, String>()
            // The composite holds the request's handle and is also given to AuthFlowCallback;
            // returning it gives the caller a single handle.
            val disposable = CompositeDisposable()
            disposable.add(
                network.request(
                    AuthNetwork.Params(
                        "POST", baseURL + api, mapOf<String, String>(), headers, params, Response::class.java
                    ),
                    android,
                    AuthFlowCallback(disposable, this, api, headers, params, android, onResponse)
                )
            )
            return disposable
        }
    }

    @Keep
    class Response : BaseResponse()

    @Keep
    class Params(
        val oauthCodeParams: InitiateOAuthCode.Params.OAuthCodeParams,
        val token: String,
        base: RussellRequest
    ) : RussellRequest.Impl(base)
}
