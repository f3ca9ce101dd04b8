// Stand-in for the aiedevice SDK's StpSDK: the vendor SDK is not served by any registry.
// A device stand-in: initialising it starts nothing.
package com.aiedevice.jssdk

import android.content.Context

/** The device SDK's entry; [init] is accepted and starts nothing, since there is no device. */
class StpSDK private constructor() {
    fun init(context: Context, appId: String) {}

    companion object {
        private val instance = StpSDK()

        @JvmStatic
        fun getInstance(): StpSDK = instance
    }
}
