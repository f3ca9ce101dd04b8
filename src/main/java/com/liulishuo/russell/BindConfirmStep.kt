/*
 * Sends the bind-confirm session to the auth-challenge endpoint as a POST and hands the parsed
 * AuthResponse to the caller's callback. The CompositeDisposable holds the network request, is
 * passed to AuthFlowCallback, and is returned as the cancel function.
 */
package com.liulishuo.russell

import android.content.Context
import androidx.annotation.Keep
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.network.AuthNetwork

object BindConfirmStep : StepProcessor<String, AuthResponse>(), Descriptor {
  override val descriptor: Descriptor
    get() = this

  override fun AuthContext.invoke(
      input: String,
      android: Context,
      callback: (Either<Throwable, AuthResponse>) -> Unit
  ): () -> Unit {
    val api = Russell.Api.respondToAuthChallenge
    val base = createRussellRequest(true, android)
    val requestParams = Params(input, base)
    // No headers go with this request. The same empty map is also handed to AuthFlowCallback.
    val headers = emptyMap<String, String?>()
    // The body is requestParams, which holds the input session and the base request fields; the
    // response is parsed as AuthResponse.
    val params = with(requestParams) {
      AuthNetwork.Params("POST", this@invoke.baseURL + api, emptyMap(), headers, this, AuthResponse::class.java)
    }
    val composite = CompositeDisposable()
    composite.add(network.request(params, android,
        AuthFlowCallback(composite, this, api, headers, requestParams, android, callback)))
    return composite
  }

  // Request body answering the bind-confirm auth challenge.
  @Keep
  class Params(
      val session: String,
      base: RussellRequest
  ) : RussellRequest.Impl(base) {
    /**
     * Fixed challenge type, sent in every request from this step.
     */
    val challengeType = "BIND_CONFIRM"
  }
}
