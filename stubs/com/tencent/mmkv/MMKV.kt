// Stand-in for Tencent's MMKV key-value store: the served mmkv-static package does its work in a
// native library built for Android devices, which a JVM host (Robolectric) cannot load. This keeps
// the members the app calls and stores each MMKV id as the app's SharedPreferences file "mmkv_<id>".
package com.tencent.mmkv

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64

/** A named store; reads and edits go to the SharedPreferences file behind it. */
class MMKV private constructor(private val prefs: SharedPreferences) : SharedPreferences by prefs {

    /** Stores [value] as its parcel bytes. A null value removes the key. */
    fun encode(key: String, value: Parcelable?): Boolean {
        if (value == null) return prefs.edit().remove(key).commit()
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, 0)
            return prefs.edit().putString(key, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)).commit()
        } finally {
            parcel.recycle()
        }
    }

    /** Reads back a value stored by [encode] through the class's CREATOR, or null. */
    fun <T : Parcelable> decodeParcelable(key: String, tClass: Class<T>): T? {
        val bytes = Base64.decode(prefs.getString(key, null) ?: return null, Base64.NO_WRAP)
        val parcel = Parcel.obtain()
        try {
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            @Suppress("UNCHECKED_CAST")
            val creator = tClass.getField("CREATOR").get(null) as Parcelable.Creator<T>
            return creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    fun allKeys(): Array<String>? = prefs.all.keys.toTypedArray()

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).apply()
    }

    companion object {
        const val SINGLE_PROCESS_MODE = 1
        const val MULTI_PROCESS_MODE = 2

        @SuppressLint("StaticFieldLeak")
        private var context: Context? = null

        /** Must run before any store is opened; returns the folder name the stores live under. */
        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext ?: context
            return "shared_prefs"
        }

        @JvmStatic
        @JvmOverloads
        @Suppress("DEPRECATION")
        fun mmkvWithID(mmapID: String, mode: Int = SINGLE_PROCESS_MODE): MMKV {
            val ctx = checkNotNull(context) { "MMKV.initialize was not called" }
            val prefsMode = if (mode == MULTI_PROCESS_MODE) Context.MODE_MULTI_PROCESS else Context.MODE_PRIVATE
            return MMKV(ctx.getSharedPreferences("mmkv_$mmapID", prefsMode))
        }
    }
}
