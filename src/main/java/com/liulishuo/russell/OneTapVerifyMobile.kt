/*
 * Sends a OneTap mobile-verification answer to the auth-challenge endpoint and narrows the reply.
 * Step builds Params from the session, the provider's parameter map and a base request, then posts
 * them and hands the result to the callback. The companion composes Step with
 * AuthResponseNarrowing, so its callers receive a MaybeAuthenticationResult instead of the raw
 * AuthResponse.
 */
package com.liulishuo.russell

import android.content.Context
import androidx.annotation.Keep
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.network.AuthNetwork

data class OneTapVerifyMobile(
  val session: String,
  val provider: OneTapProvider,
  val isSignup: Boolean = true,
) {

  @Keep
  class Params(
    val session: String,
    val oneTapParams: Map<String, Any>,
    base: RussellRequest,
  ) : RussellRequest.Impl(base) {
    /**
     * Passed in the request body to name the kind of challenge being answered.
     */
    val challengeType = "ONETAP_VERIFY_MOBILE"
  }

  object Step : StepProcessor<OneTapVerifyMobile, AuthResponse>(), Descriptor {
    override fun toString() =
      "Descriptor for OneTapVerifyMobile"

    /**
     * Returns the disposable so the caller can cancel the pending request; isSignup only feeds
     * createRussellRequest.
     */
    override fun AuthContext.invoke(
      input: OneTapVerifyMobile,
      context: Context,
      callback: (Either<Throwable, AuthResponse>) -> Unit
    ): () -> Unit {
      val path = Russell.Api.respondToAuthChallenge
      val params = Params(
        session = input.session,
        oneTapParams = input.provider.toOneTapParams(),
        base = createRussellRequest(input.isSignup, context)
      )
      val disposable = CompositeDisposable()
      disposable.add(
        network.request(
          AuthNetwork.Params("POST", baseURL + path, emptyMap(), emptyMap(), params, AuthResponse::class.java),
          context
        ) {
          // Forward the network result to the caller
          callback(it)
        }
      )
      return disposable
    }
    override val descriptor: Descriptor get() = this
  }

  companion object : (ProcessorSuccess<OneTapVerifyMobile>, AuthContext, Context, (Either<Throwable, ProcessorSuccess<MaybeAuthenticationResult>>) -> Unit) -> (() -> Unit) {
    /**
     * Built once and shared by every invoke; it runs Step first, then AuthResponseNarrowing on
     * Step's output.
     */
    private val processor = ProcessorOps.compose(Step.toProcessor(), AuthResponseNarrowing)

    override fun invoke(
      input: ProcessorSuccess<OneTapVerifyMobile>,
      authContext: AuthContext,
      context: Context,
      callback: (Either<Throwable, ProcessorSuccess<MaybeAuthenticationResult>>) -> Unit
    ) = processor(input, authContext, context, callback)
  }
}
