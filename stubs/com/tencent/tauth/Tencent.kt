// Stand-in for the QQ Connect SDK's Tencent: the QQ SDK is not served by any registry.
// A sign-in stand-in: QQ is never installed, and a login attempt ends as cancelled.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment

/**
 * QQ login entry. There is no QQ client here: [isQQInstalled] and [isSupportSSOLogin] are false
 * and [login] reports a cancelled login to its listener at once.
 */
class Tencent private constructor() {
    fun isQQInstalled(context: Context): Boolean = false

    fun isSupportSSOLogin(activity: Activity): Boolean = false

    fun login(fragment: Fragment, scope: String, listener: IUiListener, qrcode: Boolean) {
        listener.onCancel()
    }

    fun login(activity: Activity, scope: String, listener: IUiListener, qrcode: Boolean) {
        listener.onCancel()
    }

    companion object {
        /** The way to get an instance for an app id. */
        @JvmStatic
        fun createInstance(appId: String, context: Context): Tencent = Tencent()
    }
}
