/*
 * Holds the session, token and email from an email-bind step and carries them across Android
 * parcels. It also acts as a processor builder by delegating to a BindEmailSessionBuilder tagged
 * "bind_email" that is built from the same three values.
 */
package com.liulishuo.russell

import android.os.Parcel
import android.os.Parcelable

data class BindEmailSession(
    val session: String,
    val token: String,
    val email: String
) : Parcelable,
    ProcessorBuilder<BindParams, BindFinal.Response.SetPasswordSession> by BindEmailSessionBuilder("bind_email", email, session, token) {

    /**
     * Reads session, token and email in the same order writeToParcel writes them. The !! throws if
     * a null string is read.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(session)
        parcel.writeString(token)
        parcel.writeString(email)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<BindEmailSession> {
        override fun createFromParcel(parcel: Parcel): BindEmailSession = BindEmailSession(parcel)

        override fun newArray(size: Int): Array<BindEmailSession?> = arrayOfNulls(size)
    }
}
