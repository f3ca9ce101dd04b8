// Stand-in for the OPPO push SDK's PushManager: the vendor SDK is not served by any registry.
// Plain: push is not supported, so registration reports failure and there is no register id.
// The short names (vL, a, vP, vR, r) are the ones the app's obfuscated calls use.
package com.coloros.mcssdk

import android.content.Context
import com.coloros.mcssdk.callback.PushCallback

/**
 * OPPO push client. No OPPO push service is present: [isSupportPush] is false, registration
 * answers through the callback with a failure code, and alias/tag calls have nothing to reach.
 */
class PushManager private constructor() {
    /** Registers with the OPPO service; here it reports [REGISTER_UNSUPPORTED] at once. */
    fun a(context: Context, appKey: String, appSecret: String, callback: PushCallback) {
        callback.onRegister(REGISTER_UNSUPPORTED, "OPPO push is not supported on this device")
    }

    /** The register id; there is none without registration. */
    fun vP(): String? = null

    /** Unregisters; nothing is registered. */
    fun vR() {}

    /** Sets aliases; nothing is registered to receive them. */
    fun r(aliases: List<String>) {}

    fun setTags(tags: List<String>) {}

    companion object {
        private const val REGISTER_UNSUPPORTED = -1
        private val instance = PushManager()

        @JvmStatic
        fun isSupportPush(context: Context): Boolean = false

        @JvmStatic
        fun getInstance(): PushManager = instance

        /** The same as [getInstance]; the app's Java bridge calls it by this name. */
        @JvmStatic
        fun vL(): PushManager = instance
    }
}
