/*
 * Answers the VERIFY_CODE challenge with the code and uid, then turns the server reply into a
 * ResetWithoutPassword for the next step. `invoke` posts the parameters to the same endpoint as
 * ResetPassword and parses the reply as RawResponse. The flow callback narrows that reply through
 * `RawResponse.narrow` and keeps any Left as it is. A Right becomes a ResetWithoutPassword
 * carrying the returned session and the input's isSignup flag. The reply must name SET_PASSWORD as
 * the next challenge, which is the one ResetPassword answers.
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

data class ResetPasswordCode(
  val session: String,
  val uid: String,
  val code: String,
  val isSignup: Boolean
) {
  @Keep
  internal class Params(
    val codeResp: CodeResp,
    val session: String,
    base: RussellRequest
  ): RussellRequest.Impl(base) {
    /**
     * Taken from the companion constant so the request and the processor use the same challenge
     * name.
     */
    val challengeType = Companion.challengeType
  }

  @Keep
  internal data class CodeResp(val code: String, val uid: String)

  companion object: StepProcessor<ResetPasswordCode, ResetWithoutPassword>() {
    const val challengeType = "VERIFY_CODE"
    val api = Russell.Api.respondToAuthChallenge
    override val descriptor: com.liulishuo.russell.Descriptor = Descriptor

    override operator fun AuthContext.invoke(
      input: ResetPasswordCode,
      android: Context,
      callback: (Either<Throwable, ResetWithoutPassword>) -> Unit
    ): () -> Unit {
      val params = buildParams(this, input, android)
      val headers = mapOf<String, String>()

      // Network errors pass through untouched. For example, a reply of ("SET_PASSWORD", "s1")
      // gives Right(ResetWithoutPassword("s1", input.isSignup)).
      val flowCallback = fun(either: Either<Throwable, RawResponse>) {
        val narrowEither: Either<Throwable, Response> = when (either) {
          is Left -> either
          is Right -> either.value.narrow
        }
        val flowConclusion: Either<Throwable, ResetWithoutPassword> = when (narrowEither) {
          is Right -> Right(
            ResetWithoutPassword(narrowEither.value.session, input.isSignup)
          )
          is Left -> narrowEither
        }
        callback(flowConclusion)
      }

      val cd = CompositeDisposable()

      cd add network.request(
        AuthNetwork.Params(
          "POST",
          baseURL + api, mapOf(),
          headers,
          params,
          RawResponse::class.java
        ),
        android
      ) { either ->
        flowCallback(either)
      }

      // Invoking the result cancels the request; after that, the callback is not expected.
      return cd
    }
  }

  /**
   * Response from respondToAuthChallenge
   */
  @Keep
  internal class RawResponse(
    val challengeType: String,
    val session: String?
  ): BaseResponse() {
    /**
     * toEither is applied first and its Left is kept. After that, both the SET_PASSWORD challenge
     * and a non-null session are required. A reply of ("SET_PASSWORD", null) or ("OTHER", "s1")
     * gives a Left IllegalArgumentException that quotes the reply.
     */
    val narrow: Either<Throwable, Response>
      get() = when (val either = toEither()) {
        is Left -> either
        is Right -> {
          val value = either.value
          val session = value.session
          if (value.challengeType == "SET_PASSWORD" && session != null) Right(Response(session))
          else Left(IllegalArgumentException("Malformed response at ResetPasswordCode $value"))
        }
      }
  }

  internal data class Response(val session: String)

  internal object Descriptor: com.liulishuo.russell.Descriptor {
    override fun toString(): String =
      "Processor for ResetPasswordCode VERIFY_CODE"
  }
}
