// Stand-in for the Geetest OneLogin (carrier one-tap login) SDK's OneLoginHelper: the OneLogin SDK
// is not served by any registry. A sign-in stand-in: set-up calls are accepted and one-tap login
// stays unavailable, so the app takes its other login paths.
package com.geetest.onelogin

import android.content.Context

/** One-tap login set-up: a builder whose calls are accepted and start nothing. */
class OneLoginHelper private constructor() {
    fun setLogEnable(enabled: Boolean): OneLoginHelper = this

    fun addOpAppInfo(operator: String, appId: String, appKey: String, timeout: Int): OneLoginHelper = this

    fun init(context: Context, appId: String): OneLoginHelper = this

    /** Pre-fetches the carrier number; there is no carrier SDK here, so nothing is fetched. */
    fun register(appId: String?, timeout: Int) {}

    companion object {
        private val instance = OneLoginHelper()

        @JvmStatic
        fun with(): OneLoginHelper = instance
    }
}
