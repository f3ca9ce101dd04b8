// Stand-in for the Geetest GT3 "Bind" captcha SDK's GT3GeetestUtilsBind: the served Geetest SDK
// has no sdk.Bind package. A captcha stand-in: no captcha is shown, so there is nothing to cancel.
package com.geetest.sdk.Bind

import android.content.Context

/** The captcha helper of one screen; with no captcha running, cleanup has nothing to do. */
class GT3GeetestUtilsBind(context: Context) {
    fun cancelUtils() {}

    fun cancelAllTask() {}

    fun removeCallback() {}
}
