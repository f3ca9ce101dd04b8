/*
 * Builds and sends the refresh-token request. The companion is the step processor: it pairs the
 * tokens with a device id in Params, POSTs them to baseURL plus api, and passes the parsed
 * AuthResponse or the error to the callback. Each InitiateRefreshToken instance gets its processor
 * behaviour from the companion through WithProcessor.of. The CompositeDisposable holding the
 * request is returned as the () -> Unit handle.
 */
package com.liulishuo.russell

import android.content.Context
import androidx.annotation.Keep
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.network.AuthNetwork
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Data class for initiate refresh token request
 */
@Keep
data class InitiateRefreshToken(val token: String, val refreshToken: String) :
    WithProcessor<InitiateRefreshToken, AuthResponse> by WithProcessor.of(
        InitiateRefreshToken
    ) {
    @Keep
    data class Params(val refreshTokenParams: InitiateRefreshToken, val deviceId: String) {
        /**
         * Declared in the body, not the constructor, so callers cannot set it; it always equals
         * the companion's "REFRESH_TOKEN" constant.
         */
        val authFlow = InitiateRefreshToken.authFlow
    }

    object Descriptor : com.liulishuo.russell.Descriptor {
        override fun toString(): String {
            // Both names resolve to the companion, giving for example "Processor for REFRESH_TOKEN
            // at " followed by the api path.
            return "Processor for $authFlow at $api"
        }
    }

    companion object : StepProcessor<InitiateRefreshToken, AuthResponse>() {
        /**
         * API URL
         */
        val api: String = Russell.Api.initiateAuth

        override val descriptor: InitiateRefreshToken.Descriptor = InitiateRefreshToken.Descriptor

        /**
         * Posts the refresh request to [api] and reports the parsed [AuthResponse]
         */
        override fun AuthContext.invoke(
            input: InitiateRefreshToken,
            android: Context,
            callback: (Either<Throwable, AuthResponse>) -> Unit
        ): () -> Unit {
            // The device id comes from this AuthContext together with the Android context and is
            // sent inside the body.
            val body = Params(input, AuthEnvs.deviceId(this, android))
            val headers = emptyMap<String, String>()
            val disposable = CompositeDisposable()
            // The URL is plain concatenation, so baseURL and api together must form exactly one
            // path separator.
            val url = baseURL + api
            val query = emptyMap<String, String>()
            // The request's own handle is put in the composite, so the returned value stands for
            // the in-flight call.
            disposable.add(
                network.request(
                    AuthNetwork.Params("POST", url, query, headers, body, AuthResponse::class.java),
                    android
                ) { result -> callback(result) }
            )
            return disposable
        }

        /**
         * Json request params
         */
        @JvmStatic
        @JvmOverloads
        fun params(deviceId: String, token: String, refreshToken: String = ""): Params {
            // refreshToken defaults to an empty string, and @JvmOverloads gives Java callers a
            // two-argument form.
            return Params(InitiateRefreshToken(token, refreshToken), deviceId)
        }

        /**
         * AuthFlow
         */
        const val authFlow = "REFRESH_TOKEN"
    }
}
