/*
 * Sends a new password for an ongoing auth challenge and passes the server's answer back
 * unchanged. The companion object is the step processor. `invoke` builds the request parameters
 * from the context, the input and the Android context. It then posts them to the
 * respondToAuthChallenge endpoint and expects an AuthResponse. The request is held in a
 * CompositeDisposable, which is returned as the function that cancels it.
 */
package com.liulishuo.russell

import android.content.Context
import androidx.annotation.Keep
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.network.AuthNetwork

data class ResetPassword(val session: String, val password: String, val isSignup: Boolean) {
  @Keep
  internal class Params(
    val session: String,
    val pwdResp: PWDResp,
    base: RussellRequest
  ): RussellRequest.Impl(base) {
    /**
     * Fixed challenge name; ResetPasswordCode only yields its session when the server names this
     * same challenge next.
     */
    val challengeType = "SET_PASSWORD"
  }

  @Keep
  internal data class PWDResp(val password: String)

  companion object: StepProcessor<ResetPassword, AuthResponse>() {
    val api = Russell.Api.respondToAuthChallenge
    override val descriptor: com.liulishuo.russell.Descriptor = ResetPassword.Descriptor

    override operator fun AuthContext.invoke(
      input: ResetPassword,
      android: Context,
      callback: (Either<Throwable, AuthResponse>) -> Unit
    ): () -> Unit {
      val params = buildParams(this, input, android)
      val headers = mapOf<String, String>()
      val cd = CompositeDisposable()

      // Empty query map and headers; the callback receives the network Either as is, Left on
      // failure.
      cd add network.request(
        AuthNetwork.Params(
          "POST",
          baseURL + api, mapOf(),
          headers,
          params,
          AuthResponse::class.java
        ),
        android
      ) { either ->
        callback(either)
      }

      // Calling the returned value disposes of the pending request.
      return cd
    }
  }

  internal object Descriptor: com.liulishuo.russell.Descriptor {
    override fun toString(): String =
      "StepProcessor for loginWithCode/resetPwd at ${Companion.api}"
  }
}
