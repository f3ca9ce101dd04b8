// Stand-in for the UTDID device-id SDK's UTDevice (com.ta.utdid2): the SDK is shipped as a vendor
// jar that no registry serves, and com.ut.device.UTDevice forwards to it. This one hands out a
// random id kept in the app's preferences, so the id is stable across runs of one install.
package com.ta.utdid2.device

import android.content.Context
import java.util.UUID

/** The device id calls com.ut.device.UTDevice forwards; [eu] is the SDK's older name for [v]. */
object UTDevice {
    private const val PREFS = "utdid_stand_in"
    private const val KEY = "utdid"

    @JvmStatic
    @Synchronized
    fun v(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY, null) ?: UUID.randomUUID().toString().replace("-", "").also {
            prefs.edit().putString(KEY, it).apply()
        }
    }

    @JvmStatic
    fun eu(context: Context): String = v(context)
}
