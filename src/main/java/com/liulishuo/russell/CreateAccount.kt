/*
 * Sends the sign-up form of an auth challenge reply: the session string becomes the body of a POST
 * to the respond-to-auth-challenge endpoint. The request sits in a CompositeDisposable that is
 * returned as the cancel function. AuthFlowCallback gets that same composite, along with the
 * params, headers and caller callback, and it passes on an Either of error or AuthResponse.
 */
package com.liulishuo.russell

import android.content.Context

import androidx.annotation.Keep

import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.network.AuthNetwork

internal object CreateAccount : StepProcessor<String, AuthResponse>() {

  val api: String = Russell.Api.respondToAuthChallenge

  val challengeType: String = "CREATE_ACCOUNT"

  override val descriptor: com.liulishuo.russell.Descriptor = Descriptor

  override fun AuthContext.invoke(
    input: String,
    android: Context,
    callback: (Either<Throwable, AuthResponse>) -> Unit
  ): () -> Unit {
    // The step input is used as the session, and isSignup is always true for this step.
    val params = Params(
      session = input,
      poolId = poolId,
      clientPlatform = clientPlatform,
      deviceId = AuthEnvs.deviceId(this, android),
      isSignup = true
    )
    // The same empty map goes to both the request and AuthFlowCallback, so the two always see
    // identical headers.
    val headers: Map<String, String> = emptyMap()
    return CompositeDisposable().apply {
      add(
        this@invoke.network.request(
          params = AuthNetwork.Params(
            method = "POST",
            url = "${this@invoke.baseURL}$api",
            queries = emptyMap(),
            headers = headers,
            body = params,
            responseCls = AuthResponse::class.java
          ),
          context = android,
          callback = AuthFlowCallback(
            disposable = this,
            api = api,
            authContext = this@invoke,
            headers = headers,
            params = params,
            context = android,
            callback = callback
          )
        )
      )
    }
  }

  object Descriptor : com.liulishuo.russell.Descriptor {
    override fun toString(): String {
      return "descriptor for $challengeType at $api"
    }
  }

  @Keep
  data class Params(
    val session: String,
    val poolId: String,
    val clientPlatform: String,
    val deviceId: String,
    val isSignup: Boolean
  ) {
    /**
     * This is declared in the class body, so it stays out of the constructor, equals, hashCode and
     * copy.
     */
    val challengeType: String = CreateAccount.challengeType
  }
}
