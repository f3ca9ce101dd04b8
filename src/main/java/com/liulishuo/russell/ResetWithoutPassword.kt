/*
 * Holds a session and a signup flag as a Parcelable step, and builds a processor that turns an
 * incoming string into a ResetPassword request and runs it. On each run, a ResetPassword is built
 * from the session, the incoming result and isSignup. If that fails, the error is wrapped with the
 * incoming descriptors and sent to the callback. Otherwise the request runs through
 * ResetPassword's own processor, and its AuthResponse is composed with AuthenticationOrThrow. The
 * parcel layout is the session string followed by one flag byte, and reading must follow that
 * order.
 */
package com.liulishuo.russell

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.internal.emptyDisposable

/**
 * Parcelable data structure for the reset password step.
 * It also provides processor builder.
 */

data class ResetWithoutPassword(
    val session: String,
    val isSignup: Boolean
) : ProcessorBuilder<String, AuthenticationResult> by object : ProcessorBuilder<String, AuthenticationResult> {
    override val tag: String = "reset_password"

    override fun build(): Processor<String, AuthenticationResult> {
        // Created once per build() call and shared by every invocation of the returned processor.
        val resetPassword = ResetPassword.toProcessor()
        return processorOf<String, AuthResponse> { params: ProcessorSuccess<String>, authContext: AuthContext, android: Context, callback ->
            val fail = { error: Either<Throwable, Nothing> ->
                callback(error)
                emptyDisposable()
            }
            // Any exception thrown while constructing the request is captured as a Left instead of
            // escaping the processor.
            val created: Either<Throwable, ResetPassword> = try {
                Right(ResetPassword(session, params.result, isSignup))
            } catch (e: Throwable) {
                Left(e)
            }
            // creation errors carry the input source of the incoming step
            val checked: Either<Throwable, ResetPassword> = when (created) {
                is Right -> created
                is Left -> Left(ProcessorException.wrap(created.value, params.descriptors))
            }
            // On failure the callback fires at once and an empty disposable is returned, since no
            // request was started; on success the reset call's own disposable is returned.
            when (checked) {
                is Left -> fail(Left(checked.value))
                is Right -> resetPassword(params.withResult(checked.value), authContext, android, callback)
            }
        }.compose(AuthenticationOrThrow)
    }
}, Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(session)
        // The flag is written as 1 or 0, and the reading constructor treats any non-zero byte as
        // true.
        parcel.writeByte(if (isSignup) 1 else 0)
    }

    // The non-null assertion on readString means a parcel without a session string throws here.
    constructor(
        parcel: Parcel
    ) : this(
        session = parcel.readString()!!,
        isSignup = parcel.readByte() != 0.toByte()
    )

    companion object  CREATOR : Parcelable.Creator<ResetWithoutPassword> {
        override fun createFromParcel(parcel: Parcel): ResetWithoutPassword {
            return ResetWithoutPassword(parcel)
        }

        override fun newArray(size: Int): Array<ResetWithoutPassword?> {
            return arrayOfNulls(size)
        }
    }
}
