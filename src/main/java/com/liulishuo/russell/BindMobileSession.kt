/*
 * Holds a mobile-binding session that can be passed through a Parcel and also acts as a processor
 * step. Given BindParams, it builds a BindFinal request from the code plus the stored mobile,
 * session and token, then passes it to BindFinal's processor. Every ProcessorBuilder member
 * forwards to a private delegate. The writer and the reading constructor must keep the same order:
 * three strings, then a presence byte and an optional serialized map.
 */
package com.liulishuo.russell

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.internal.emptyDisposable

data class BindMobileSession(
    val session: String,
    val token: String,
    val mobile: String,
    val challengeInfo: Map<String, Any?>?
) : Parcelable, ProcessorBuilder<BindParams, BindFinal.Response> {

    /**
     * Reads fields in the order writeToParcel writes them; the !! throws if the parcel holds a
     * null string in one of these places.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readChallengeInfo()
    )

    /**
     * Built once per instance; because it is not a constructor property, equals, hashCode and
     * parceling all ignore it.
     */
    private val delegate: ProcessorBuilder<BindParams, BindFinal.Response> =
        object : ProcessorBuilder<BindParams, BindFinal.Response> {
            override val tag: String = "bind_mobile"

            override fun build(): (ProcessorSuccess<BindParams>, AuthContext, Context, (Either<Throwable, ProcessorSuccess<BindFinal.Response>>) -> Unit) -> () -> Unit {
                // Obtained once per build call and shared by every run of the returned function.
                val next = BindFinal.toProcessor()
                return { success, authContext, context, callback ->
                    // reports the result and hands back a disposable with nothing left to cancel
                    val finish: (Either<Throwable, ProcessorSuccess<BindFinal.Response>>) -> () -> Unit = {
                        callback(it)
                        emptyDisposable()
                    }
                    // Any throw from destructuring the params or constructing BindFinal becomes a
                    // Left, so it does not escape to the caller.
                    val parsed: Either<Throwable, BindFinal> = try {
                        val (code) = success.result
                        Right(BindFinal(BindFinal.Target.Mobile(mobile), code, session, token))
                    } catch (e: Throwable) {
                        Left(e)
                    }
                    // failures carry the descriptors of the steps run so far
                    val input: Either<Throwable, BindFinal> = when (parsed) {
                        is Right -> parsed
                        is Left -> Left(ProcessorException.wrap(parsed.value, success.descriptors))
                    }
                    // A failure is reported at once; a success passes BindFinal to the next
                    // processor with the same callback, and that processor's disposable is
                    // returned.
                    when (input) {
                        is Left -> finish(Left(input.value))
                        is Right -> next(success.withResult(input.value), authContext, context, callback)
                    }
                }
            }
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(session)
        parcel.writeString(token)
        parcel.writeString(mobile)

        // The presence byte tells the reader whether a map follows; the map is copied into a
        // HashMap so it can go through writeSerializable.
        if (challengeInfo != null) {
            parcel.writeByte(1)
            parcel.writeSerializable(
                HashMap(challengeInfo)
            )
        } else {
            parcel.writeByte(0)
        }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BindMobileSession> {
        override fun createFromParcel(parcel: Parcel) =
            BindMobileSession(parcel)

        override fun newArray(size: Int) = arrayOfNulls<BindMobileSession?>(size)

        @Suppress("UNCHECKED_CAST")
        private fun Parcel.readChallengeInfo(): Map<String, Any?>? {
            // Any nonzero byte means a map is present; a stored value that is not a Map reads back
            // as null because of as?.
            return if (this.readByte() != 0.toByte()) {
                this.readSerializable() as? Map<String, Any?>
            } else {
                null
            }
        }
    }

    override val tag: String
        get() = delegate.tag

    override fun invoke() = delegate.invoke()

    override fun invoke(logEnabled: Boolean) = delegate.invoke(logEnabled)

    override fun invoke(
        success: ProcessorSuccess<BindParams>,
        authContext: AuthContext,
        context: Context,
        callback: (Either<Throwable, ProcessorSuccess<BindFinal.Response>>) -> Unit
    ) = delegate.invoke(success, authContext, context, callback)

    override fun build() = delegate.build()

}
