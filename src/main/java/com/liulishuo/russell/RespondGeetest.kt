package com.liulishuo.russell

import android.content.Context
import androidx.annotation.Keep
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right

@Keep
data class RespondGeetest(
  val session: String,
  val mobile: String,
  val resp: InitGeetest.Response,
  val isSignup: Boolean
) {

  /**
   * Processing is delegated to the RespondGeetest companion, which turns these params into a
   * RequestVerificationCode.Response.
   */
  @Keep
  class Params(
    val session: String,
    base: RussellRequest,
    val geetestResp: Resp
  ): RussellRequest.Impl(base),
      WithProcessor<Params, RequestVerificationCode.Response>
      by WithProcessor.of(RespondGeetest) {
    /**
     * Same value for every instance, independent of the constructor arguments.
     */
    val challengeType = "GEETEST"

    @Keep
    data class Resp(
      val mobile: String,
      val geetestChallenge: String,
      val geetestValidate: String,
      val geetestSeccode: String
    )
  }

  @Keep
  object Descriptor: com.liulishuo.russell.Descriptor

  companion object: StepProcessor<Params, RequestVerificationCode.Response>() {
    override val descriptor = Descriptor

    /**
     * Resolved once, when the companion is first initialized, so later changes to
     * Russell.Api are not picked up here.
     */
    val api = Russell.Api.respondToAuthChallenge

    /** Perform the submission of geetest verification */
    override fun AuthContext.invoke(
      input: Params,
      android: Context,
      callback: (Either<Throwable, RequestVerificationCode.Response>) -> Unit
    ): () -> Unit {
      // A Left from post reaches the callback unchanged.
      return post<RequestVerificationCode.RawResponse>(api, emptyMap(), input, android) {
        // a successful raw response is narrowed to the verification result
        callback(
          when (it) {
            is Left -> it
            is Right -> it.value.narrow
          }
        )
      }
    }
  }
}
