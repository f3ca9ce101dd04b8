/*
 * Runs the final step of binding a mobile number or email. The companion posts the target, code,
 * session and token to the bind path for that target. It then narrows the reply into either a
 * SetPasswordSession or Empty. A SetPasswordSession can be put in a Parcel, and as a
 * ProcessorBuilder it passes its session on to SetPassword processing.
 */
package com.liulishuo.russell

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.internal.emptyDisposable
import com.liulishuo.russell.network.AuthNetwork
import com.liulishuo.russell.network.BaseResponse
import com.liulishuo.russell.network.toEither

data class BindFinal(
  val target: Target,
  val code: String,
  val session: String,
  val token: String
) {
  sealed class Target {
    data class Mobile(val mobile: String): Target()

    data class Email(val email: String): Target()
  }

  sealed class Params {
    @Keep
    data class Mobile(
      val mobile: String,
      val code: String,
      val clientPlatform: String,
      val session: String,
      val token: String,
      val deviceId: String,
      val poolId: String
    ): Params()

    @Keep
    data class Email(
      val email: String,
      val code: String,
      val clientPlatform: String,
      val session: String,
      val token: String,
      val deviceId: String,
      val poolId: String
    ): Params()
  }

  @Keep
  class RawResponse(val session: String?): BaseResponse() {
    /**
     * Left results from toEither pass through unchanged; a Right with a non-null session becomes
     * SetPasswordSession, and a null session becomes Empty.
     */
    val narrow: Either<Throwable, BindFinal.Response>
      get() = when (val checked = this.toEither()) {
        is Left -> checked
        is Right -> {
          val session = checked.value.session
          if (session != null) Right(BindFinal.Response.SetPasswordSession(session)) else Right(BindFinal.Response.Empty)
        }
      }
  }

  sealed class Response {
    /**
     * The delegate object is built in the class header, so the session it reads is this instance's
     * constructor parameter.
     */
    data class SetPasswordSession(val session: String): Response(), Parcelable,
      ProcessorBuilder<SetPasswordParams, SetPassword.Response> by object: ProcessorBuilder<SetPasswordParams, SetPassword.Response> {
        override val tag: String = "set_password"

        // Turns the set-password input into SetPassword.WithSession carrying this session.
        override fun build(): (ProcessorSuccess<SetPasswordParams>, AuthContext, Context, (Either<Throwable, ProcessorSuccess<SetPassword.Response>>) -> Unit) -> () -> Unit {
          // The SetPassword processor is created once per build() call and reused for every
          // invocation of the returned function.
          val next = SetPassword.toProcessor()
          return { success, authContext, android, callback ->
            val fail: (Either<Throwable, ProcessorSuccess<SetPassword.Response>>) -> () -> Unit = {
              callback(it)
              emptyDisposable()
            }
            // Any throw while reading the params, including from componentN, is caught here so it
            // reaches the callback rather than the caller.
            val attempt: Either<Throwable, SetPassword.WithSession> = try {
              val params = success.result
              // The session sits between the first and second components of the params.
              Right(SetPassword.WithSession(params.component1(), session, params.component2()))
            } catch (e: Throwable) {
              Left(e)
            }
            val checked = when (attempt) {
              is Right -> attempt
              is Left -> Left(ProcessorException.wrap(attempt.value, success.descriptors))
            }
            // On failure the callback runs at once and a no-op disposable is returned; on success
            // the result is replaced and control passes to SetPassword.
            when (checked) {
              is Left -> fail(Left(checked.value))
              is Right -> next(success.withResult(checked.value), authContext, android, callback)
            }
          }
        }
      } {
      // Reads exactly the one string written by writeToParcel; a null there throws.
      constructor(parcel: Parcel): this(parcel.readString()!!)

      override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(session)
      }

      override fun describeContents(): Int = 0

      companion object CREATOR: Parcelable.Creator<SetPasswordSession> {
        override fun createFromParcel(parcel: Parcel): SetPasswordSession = SetPasswordSession(parcel)

        override fun newArray(size: Int): Array<SetPasswordSession?> = arrayOfNulls(size)
      }
    }

    /**
     * Returned when the successful response carried no session.
     */
    object Empty: Response()
  }

  object Descriptor: com.liulishuo.russell.Descriptor {
    override fun toString(): String = "Processor for BIND_EMAIL/BIND_MOBILE"
  }

  companion object: StepProcessor<BindFinal, BindFinal.Response>() {
    /**
     * The disposable is handed to AuthFlowCallback and also holds the request, so disposing the
     * returned value reaches both.
     */
    override fun AuthContext.invoke(input: BindFinal, android: Context, callback: (Either<Throwable, Response>) -> Unit): () -> Unit {
      val path = pathFor(input.target)
      val body = bindParams(this)(input.target, input, android)
      // Network failures are forwarded as they are, while successful replies are narrowed into a
      // Response.
      val cb: (Either<Throwable, RawResponse>) -> Unit = {
        callback(when (it) {
          is Left -> it
          is Right -> it.value.narrow
        })
      }
      val headers = emptyMap<String, String>()
      val disposable = CompositeDisposable()
      disposable.add(
        network.request(
          AuthNetwork.Params("POST", baseURL + path, emptyMap(), headers, body, RawResponse::class.java),
          android,
          AuthFlowCallback<RawResponse>(disposable, this, path, headers, body, android, cb)
        )
      )
      return disposable
    }

    /**
     * The match is exhaustive over the sealed Target, so a new target kind must add a path here.
     */
    fun pathFor(target: Target): String = when (target) {
      is Target.Mobile -> Russell.Api.bindMobile
      is Target.Email  -> Russell.Api.bindEmail
    }

    override val descriptor: Descriptor = Descriptor
  }
}
