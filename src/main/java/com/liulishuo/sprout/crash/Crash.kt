/*
 * Holds one crash record (id, time, process, type, message and stack) as an immutable value that
 * can travel through an Android Parcel. The Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them, and the CREATOR companion delegates to that constructor. A null
 * string read for id, processName or crashType becomes an empty string.
 */
package com.liulishuo.sprout.crash

import android.os.Parcel
import android.os.Parcelable

/**
 * 崩溃
 */
data class Crash(

        /**
         * id
         */
        val id: String,

        /**
         * 崩溃时间
         */
        val crashAtMillis: Long,

        /**
         * 进程名字
         */
        val processName: String,

        /**
         * 崩溃类型
         */
        val crashType: String,

        /**
         * 错误信息
         */
        val errorMessage: String?,

        /**
         * 堆栈信息
         */
        val errorStack: String?

) : Parcelable {

    /**
     * The read order must match writeToParcel line for line; reordering either side shifts every
     * later value into the wrong field.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readLong(),
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeLong(crashAtMillis)
        parcel.writeString(processName)
        parcel.writeString(crashType)
        parcel.writeString(errorMessage)
        parcel.writeString(errorStack)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * It is named CREATOR so that Parcelable lookup can find it; newArray only allocates null
     * slots.
     */
    companion object CREATOR : Parcelable.Creator<Crash> {

        override fun createFromParcel(parcel: Parcel): Crash {

            return createCrash(parcel)
        }

        override fun newArray(size: Int): Array<Crash?> {
            return newCrashArray(size)
        }

        fun createCrash(parcel: Parcel): Crash {
            return Crash(parcel)
        }

        fun newCrashArray(size: Int): Array<Crash?> {
            return arrayOfNulls(size)
        }

    }

}
