// Stand-in for the vivo push SDK's PushClient: the vendor SDK is not served by any registry.
// Plain: vivo push is not supported here.
package com.vivo.push

import android.content.Context

/** vivo push client; [isSupport] is false since no vivo push service is present. */
class PushClient private constructor() {
    fun isSupport(): Boolean = false

    companion object {
        private val instance = PushClient()

        @JvmStatic
        fun getInstance(context: Context): PushClient = instance
    }
}
