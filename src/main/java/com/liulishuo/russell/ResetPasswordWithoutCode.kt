/*
 * Turns a session, uid and signup flag into a parcelable processor step. The step takes a string
 * result from the previous step and runs the ResetPasswordCode processor with it. Builder
 * behaviour is delegated to the private Labeled class, tagged "reset_password_code". Its processor
 * builds a ResetPasswordCode from the stored fields and the incoming result, then either sends a
 * construction error to the callback or forwards to the wrapped processor.
 */
package com.liulishuo.russell

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.internal.emptyDisposable

data class ResetPasswordWithoutCode(
    val session: String,
    val uid: String,
    val isSignup: Boolean
) : Parcelable, ProcessorBuilder<String, ResetWithoutPassword> by Labeled(
    "reset_password_code", session, uid, isSignup
) {
    /**
     * Reads fields in the order writeToParcel writes them; a null string throws, and any nonzero
     * byte means signup.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(session)
        parcel.writeString(uid)
        parcel.writeByte(if (isSignup) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ResetPasswordWithoutCode> {
        override fun createFromParcel(parcel: Parcel): ResetPasswordWithoutCode = ResetPasswordWithoutCode(parcel)

        override fun newArray(size: Int): Array<ResetPasswordWithoutCode?> = arrayOfNulls(size)
    }

    private class Labeled(
        override val tag: String, private val session: String,
        private val uid: String,
        private val isSignup: Boolean
    ) : ProcessorBuilder<String, ResetWithoutPassword> {

        override fun build(): (ProcessorSuccess<String>, AuthContext, Context, (Either<Throwable, ProcessorSuccess<ResetWithoutPassword>>) -> Unit) -> () -> Unit {
            // Created once per build call and shared by every run of the returned function.
            val wrapped = ResetPasswordCode.toProcessor()
            return { success, authContext, context, callback ->
                val callbackAdapter: (Either<Throwable, ProcessorSuccess<ResetWithoutPassword>>) -> () -> Unit =
                    { value ->
                        callback(value)
                        emptyDisposable()
                    }
                // Any throwable from the constructor becomes a Left here instead of escaping the
                // processor.
                val attempt: Either<Throwable, ResetPasswordCode> = try {
                    Right(ResetPasswordCode(session, uid, success.result, isSignup))
                } catch (e: Throwable) {
                    Left(e)
                }
                // Construction failures are reported as processor exceptions tagged with the current step
                val checked: Either<Throwable, ResetPasswordCode> = when (attempt) {
                    is Right -> attempt
                    is Left -> Left(ProcessorException.wrap(attempt.value, success.descriptors))
                }
                // On failure the adapter reports the error and returns an empty disposable, as
                // nothing is running. On success the wrapped processor gets the new value and the
                // original callback, and its disposable is returned.
                when (checked) {
                    is Left -> callbackAdapter(Left(checked.value))
                    is Right -> wrapped(success.withResult(checked.value), authContext, context, callback)
                }
            }
        }
    }
}
