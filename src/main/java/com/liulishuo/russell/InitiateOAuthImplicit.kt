/*
 * Starts the implicit OAuth flow. The companion is the step processor: it turns an
 * InitiateOAuthImplicit input into signed request params and POSTs them to the auth context's base
 * URL plus the initiateAuth path. The result goes to an AuthFlowCallback, which also gets the
 * path, headers, params and the caller's callback. The function returned to the caller is a
 * CompositeDisposable that holds the network cancellation, so calling it stops the request. Params
 * wraps the signed OAuth fields around a base RussellRequest and carries the OAUTH_IMPLICIT flow
 * name.
 */
package com.liulishuo.russell

import android.content.Context

import androidx.annotation.Keep

import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.network.AuthNetwork

data class InitiateOAuthImplicit(
    val provider: String,
    val appId: String,
    val accessToken: String,
    val uid: String,
    val isSignup: Boolean
) {
  companion object: StepProcessor<InitiateOAuthImplicit, AuthResponse>() {
    val api = Russell.Api.initiateAuth

    override val descriptor: Descriptor
      get() = describe()

    /**
     * Delegates to execute, passing the receiver as the auth context.
     */
    override fun AuthContext.invoke(
        input: InitiateOAuthImplicit,
        android: Context,
        callback: (Either<Throwable, AuthResponse>) -> Unit
    ): () -> Unit {
      return execute(this, input, android, callback)
    }

    const val authFlow = "OAUTH_IMPLICIT"

    fun describe(): Descriptor = Descriptor

    fun execute(
        authContext: AuthContext,
        input: InitiateOAuthImplicit,
        context: Context,
        callback: (Either<Throwable, AuthResponse>) -> Unit
    ): () -> Unit {
      val path = api
      val params = createParams(authContext, input, context)
      // The same empty map goes to the request and to authFlowCallback, so both see identical
      // headers.
      val headers = emptyMap<String, String>()
      // This one disposable goes to AuthFlowCallback and is also returned as the cancel function.
      val disposable = CompositeDisposable()
      val cancellation = authContext.network.request(
          AuthNetwork.Params(
              "POST",
              "${authContext.baseURL}$path",
              emptyMap(),
              headers,
              params,
              AuthResponse::class.java
          ),
          context,
          AuthFlowCallback(
              disposable,
              authContext,
              path,
              headers,
              params,
              context,
              callback
          )
      )
      // Adds the request's cancellation after request returns, so disposing the returned object
      // also cancels the request in flight.
      disposable.add(cancellation)
      return disposable
    }

  }

  object Descriptor: com.liulishuo.russell.Descriptor {
    /**
     * Yields "Processor for OAUTH_IMPLICIT at " followed by the api path.
     */
    override fun toString(): String = "Processor for $authFlow at $api"
  }

  @Keep
  class Params(val oauthImplicitParams: OAuthImplicitParams, base: RussellRequest): RussellRequest.Impl(base) {
    /**
     * Copies the flow name into each instance as its own property.
     */
    val authFlow = InitiateOAuthImplicit.authFlow

    @Keep
    data class OAuthImplicitParams(
        val provider: String,
        val appId: String,
        val accessToken: String,
        val uid: String,
        val sig: String,
        val timestampSec: Int
    )
  }
}
