/*
 * Carries a mobile number, signup flag, session and optional challenge map across Android parcels,
 * and hands its ProcessorBuilder behaviour to a VerifySmsCodeBuilder tagged "verify_sms_code" that
 * uses the same mobile, flag and session. The parcel constructor and writeToParcel must keep one
 * field order, with a presence byte before the optional map.
 */
package com.liulishuo.russell

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class RespondSMSWithoutCode(
    val mobile: String,
    val isSignup: Boolean,
    val session: String,
    val challengeInfo: Map<String, Any>?
) : Parcelable,
    ProcessorBuilder<String, AuthenticationResult> by VerifySmsCodeBuilder("verify_sms_code", mobile, isSignup, session) {
    /**
     * Reads in writeToParcel's order; a map whose stored value does not cast to Map<String, Any>
     * becomes null rather than throwing.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readByte() != 0.toByte(),
        parcel.readString()!!,
        if (parcel.readByte() != 0.toByte()) parcel.readSerializable() as? Map<String, Any> else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mobile)
        parcel.writeByte(if (isSignup) 1 else 0)
        parcel.writeString(session)

        if (challengeInfo != null) {
            parcel.writeByte(1)
            // Copying into a HashMap gives writeSerializable a Serializable map whatever Map type
            // was passed in.
            parcel.writeSerializable(HashMap(challengeInfo))
        } else {
            parcel.writeByte(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RespondSMSWithoutCode> {
        override fun createFromParcel(parcel: Parcel): RespondSMSWithoutCode {
            return RespondSMSWithoutCode(parcel)
        }

        override fun newArray(size: Int): Array<RespondSMSWithoutCode?> {
            return Array<RespondSMSWithoutCode?>(size) { null }
        }
    }

}
