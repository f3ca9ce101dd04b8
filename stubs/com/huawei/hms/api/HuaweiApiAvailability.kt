// Stand-in for Huawei HMS's HuaweiApiAvailability: the HMS SDK is not served by any registry.
// Plain: HMS is never available here.
package com.huawei.hms.api

import android.content.Context

/** Tells whether HMS core is usable; 0 would mean yes, and here the answer is always "missing". */
class HuaweiApiAvailability private constructor() {
    fun isHuaweiMobileServicesAvailable(context: Context, minApkVersion: Int): Int = SERVICE_MISSING

    companion object {
        private const val SERVICE_MISSING = 1
        private val instance = HuaweiApiAvailability()

        @JvmStatic
        fun getInstance(): HuaweiApiAvailability = instance
    }
}
