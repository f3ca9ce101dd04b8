/*
 * Verifies a mobile number with a code taken from the previous processor step: it posts a
 * respond-to-auth-challenge request and turns the reply into an AuthenticationResult. The data
 * class holds the mobile, session and optional challenge info. It is Parcelable and acts as a
 * processor function through the delegated object. That function merges its fields with the
 * upstream ProcessorSuccess<String> into an Input and passes it to Step's processor. Step builds
 * Params, sends them through the AuthContext network and returns a handle that cancels the
 * request.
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
import java.util.HashMap

data class VerifyMobileWithoutCode(val mobile: String, val session: String, val challengeInfo: Map<String, Any>?) :
    Parcelable,
    (ProcessorSuccess<String>, AuthContext, Context, (Either<Throwable, ProcessorSuccess<AuthenticationResult>>) -> Unit) -> () -> Unit
    by object : (ProcessorSuccess<String>, AuthContext, Context, (Either<Throwable, ProcessorSuccess<AuthenticationResult>>) -> Unit) -> () -> Unit {
      /**
       * Step adapted into the processor function that the success branch below calls.
       */
      private val process = VerifyMobileWithoutCode.Step.toProcessor()

      override fun invoke(
          success: ProcessorSuccess<String>,
          authContext: AuthContext,
          androidContext: Context,
          cb: (Either<Throwable, ProcessorSuccess<AuthenticationResult>>) -> Unit
      ): () -> Unit {
        // Reports the error to cb at once and returns a disposable with nothing to cancel, so both
        // branches yield the same type.
        val fail: (Either<Throwable, ProcessorSuccess<AuthenticationResult>>) -> () -> Unit = {
          cb(it)
          emptyDisposable()
        }
        var input: Either<Throwable, VerifyMobileWithoutCode.Input> = try {
          // The upstream result, the code string, becomes Input.code; the try turns any throw into
          // a Left instead of letting it escape.
          Right(VerifyMobileWithoutCode.Input(mobile, success.result, session, challengeInfo))
        } catch (e: Throwable) {
          Left(e)
        }
        // failures while building the input are reported with the upstream descriptors
        input = when (input) {
          is Right -> input
          is Left -> Left(ProcessorException.wrap(input.value, success.descriptors))
        }
        // On Right the upstream success is passed on with its result replaced by the Input, so its
        // descriptors travel with it.
        return when (input) {
          is Left -> fail(Left(input.value))
          is Right -> process(success.withResult(input.value), authContext, androidContext, cb)
        }
      }
    } {
  object Descriptor : com.liulishuo.russell.Descriptor {
    override fun toString(): String = "Descriptor for VerifyCode at ${Step.api}"
  }

  data class Input(val mobile: String, val code: String, val session: String, val challengeInfo: Map<String, Any>?)

  object Step : StepProcessor<Input, AuthenticationResult>() {
    val challengeType = "VERIFY_CODE"
    val api = Russell.Api.respondToAuthChallenge
    override val descriptor = Descriptor

    /**
     * Only code, mobile and session plus the base request go into Params; challengeInfo is not
     * read here. Errors reach cb unchanged, and replies go through toAuthenticationResult.
     */
    override fun AuthContext.invoke(input: Input, androidContext: Context, cb: (Either<Throwable, AuthenticationResult>) -> Unit): () -> Unit {
      val params = Params(CodeResp(input.code, input.mobile), input.session, createRussellRequest(true, androidContext))
      val onResponse: (Either<Throwable, AuthResponse>) -> Unit = {
        cb(
            when (it) {
              is Left -> it
              is Right -> it.value.toAuthenticationResult()
            }
        )
      }
      // Holds the network request's disposable so the returned handle can cancel it.
      val disposable = CompositeDisposable()
      disposable.add(
          network.request(
              AuthNetwork.Params("POST", baseURL + api, emptyMap(), emptyMap(), params, AuthResponse::class.java),
              androidContext,
              onResponse
          )
      )
      return disposable
    }

    @Keep
    class Params(val codeResp: CodeResp, val session: String, base: RussellRequest) : RussellRequest.Impl(base) {
      val challengeType = Step.challengeType
    }

    /**
     * The mobile number is sent in the uid field.
     */
    @Keep
    data class CodeResp(val code: String, val uid: String)
  }

  // Reads in the order writeToParcel writes: mobile, session, a flag byte, then the map only when
  // the flag is nonzero; a value that is not a Map becomes null.
  constructor(source: Parcel) : this(
      source.readString(),
      source.readString(),
      if (source.readByte() != 0.toByte()) source.readSerializable() as? Map<String, Any> else null
  )

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    writeString(mobile)
    writeString(session)
    // a flag byte tells the reader whether the challenge info follows
    if (challengeInfo != null) {
      writeByte(1)
      // Copied into a HashMap because writeSerializable needs a Serializable, which the Map
      // interface is not.
      writeSerializable(HashMap(challengeInfo))
    } else {
      writeByte(0)
    }
  }

  // Android finds this CREATOR to rebuild instances from a Parcel.
  companion object CREATOR : Parcelable.Creator<VerifyMobileWithoutCode> {
    override fun createFromParcel(source: Parcel): VerifyMobileWithoutCode = VerifyMobileWithoutCode(source)
    override fun newArray(size: Int): Array<VerifyMobileWithoutCode?> = arrayOfNulls(size)
  }
}
