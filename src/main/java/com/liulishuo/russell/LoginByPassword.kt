package com.liulishuo.russell

import android.content.Context
import androidx.annotation.Keep
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.network.AuthNetwork

/** Input of the step processor for the `LOGIN_BY_PWD` auth flow. */
data class LoginByPassword(val uid: String, val pwd: String) {
  /** Processor running [Step] followed by [AuthResponseNarrowing], tagged "LoginByPassword". */
  companion object :
    (ProcessorSuccess<LoginByPassword>, AuthContext, Context, (Either<Throwable, ProcessorSuccess<MaybeAuthenticationResult>>) -> Unit) -> () -> Unit
    by LoginByPasswordLabeledBuilder("LoginByPassword")

  /** The interface to describe this [StepProcessor]. */
  object Descriptor : com.liulishuo.russell.Descriptor {
    // Built from Step's values, so changing authFlow or api also changes this text.
    override fun toString(): String = "StepProcessor for ${Step.authFlow} at ${Step.api}"
  }

  /** The real [StepProcessor], initiating auth flow `LOGIN_BY_PWD`. */
  object Step : StepProcessor<LoginByPassword, AuthResponse>() {
    /** auth flow in request parameters */
    const val authFlow = "LOGIN_BY_PWD"
    /** API path */
    val api: String = Russell.Api.initiateAuth

    /** The descriptor of this [StepProcessor]. */
    override val descriptor: com.liulishuo.russell.Descriptor =
      Descriptor

    /**
     * Posts the login request for [input] and reports the [AuthResponse] to [callback].
     *
     * @return The handle of the async process, backed by [CompositeDisposable].
     */
    override fun AuthContext.invoke(
        input: LoginByPassword,
        android: Context,
        callback: (Either<Throwable, AuthResponse>) -> Unit
    ): () -> Unit {
      val params = input.buildParams(
        this,
        android
      )
      // This step adds no headers of its own.
      val headers = emptyMap<String, String>()
      // The returned CompositeDisposable is the cancel handle; calling it disposes the request
      // added below.
      return CompositeDisposable().apply {
        // baseURL and api are joined with no separator, so one of them must supply the slash. The
        // result is passed to callback unchanged.
        this += this@invoke.network.request(
          AuthNetwork.Params(
            "POST",
            this@invoke.baseURL + api,
            emptyMap(),
            headers,
            params,
            AuthResponse::class.java
          ),
          android
        ) { result ->
          callback(result)
        }
      }
    }
  }

  /**
   * Keeps the class and its members from being removed or renamed by code shrinking.
   */
  @Keep
  class Params(val pwdParams: PwdParams,
               base: RussellRequest) : RussellRequest.Impl(base) {

    /** auth flow */
    val authFlow = "LOGIN_BY_PWD"
  }

  @Keep
  data class PwdParams(val uid: String,
                       val pwd: String,
                       val timestampSec: Int,
                       val sig: String)
}
