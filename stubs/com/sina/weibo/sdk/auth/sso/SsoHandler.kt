// Stand-in for the Weibo 4.x SDK's SsoHandler: no registry serves the 4.x Weibo SDK.
// A sign-in stand-in: there is no Weibo client or web login, so each login ends as cancelled.
package com.sina.weibo.sdk.auth.sso

import android.app.Activity
import android.content.Intent
import com.sina.weibo.sdk.auth.WbAuthListener

/**
 * Starts a Weibo login from [activity]. Each authorize call keeps its listener in [authListener]
 * and tells it at once that the login was cancelled; with a null listener nobody is told.
 */
open class SsoHandler(activity: Activity) {
    var authListener: WbAuthListener? = null

    open fun authorize(listener: WbAuthListener?) = cancelled(listener)

    open fun authorizeClientSso(listener: WbAuthListener?) = cancelled(listener)

    open fun authorizeWeb(listener: WbAuthListener?) = cancelled(listener)

    /** Hands an activity result to the login in progress; none is ever in progress here. */
    open fun authorizeCallBack(requestCode: Int, resultCode: Int, data: Intent?) {}

    private fun cancelled(listener: WbAuthListener?) {
        authListener = listener
        listener?.cancel()
    }
}
