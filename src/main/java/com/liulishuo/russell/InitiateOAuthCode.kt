/*
 * Models an OAuth authorization-code login input and the step processor that sends it. The
 * companion turns the input into signed request params, posts them to the context's base URL plus
 * the initiate-auth path, and hands the response to an AuthFlowCallback, which reports back
 * through the caller's callback. The returned CompositeDisposable holds the network request.
 */
package com.liulishuo.russell

import android.content.Context
import androidx.annotation.Keep
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.network.AuthNetwork

@Suppress("EXPERIMENTAL_FEATURE_WARNING")
data class InitiateOAuthCode(
    val provider: String,
    val appId: String,
    val code: String,
    val isSignup: Boolean
) {

    companion object : StepProcessor<InitiateOAuthCode, AuthResponse>() {

        override val descriptor = Descriptor

        val api = Russell.Api.initiateAuth

        const val authFlow = "OAUTH_AUTH_CODE"

        /**
         * Builds the params once and uses that one object both as the request body and as the
         * callback's params, so any later step works with the same signature and timestamp.
         */
        override fun AuthContext.invoke(
            input: InitiateOAuthCode,
            android: Context,
            callback: (Either<Throwable, AuthResponse>) -> Unit
        ): () -> Unit {
            val params = input.toInitiateParams(this, android)
            // This empty map is sent as the request's query parameters and is also passed to the
            // callback as its headers.
            val queries = mapOf<String, String>()
            // The AuthFlowCallback receives this same CompositeDisposable, which is also the value
            // returned to the caller.
            return CompositeDisposable().apply {
                add(
                    this@invoke.network.request(
                        AuthNetwork.Params(
                            method = "POST",
                            url = "${this@invoke.baseURL}$api",
                            headers = mapOf(),
                            queries = queries,
                            body = params,
                            responseCls = AuthResponse::class.java
                        ),
                        android,
                        AuthFlowCallback(
                            disposable = this,
                            authContext = this@invoke,
                            api = api,
                            headers = queries,
                            params = params,
                            context = android,
                            callback = callback
                        )
                    )
                )
            }
        }
    }

    object Descriptor : com.liulishuo.russell.Descriptor {
        /**
         * Renders the fixed flow name followed by the initiate-auth path, for example "Processor
         * for OAUTH_AUTH_CODE at " plus the value of api.
         */
        override fun toString() = "Processor for $authFlow at $api"
    }

    @Keep
    class Params(
        val oauthCodeParams: OAuthCodeParams,
        base: RussellRequest
    ) : RussellRequest.Impl(base) {
        /**
         * Every Params instance carries the fixed flow name OAUTH_AUTH_CODE, whatever its other
         * fields hold.
         */
        val authFlow = InitiateOAuthCode.authFlow

        @Keep
        data class OAuthCodeParams(
            val provider: String,
            val appId: String,
            val code: String,
            val sig: String,
            val timestampSec: Int
        )
    }
}
