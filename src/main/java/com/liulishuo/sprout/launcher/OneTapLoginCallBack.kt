package com.liulishuo.sprout.launcher

import com.liulishuo.russell.AuthenticationResult

/**
 * What the one-tap login screen (OneTapHelper's UI) reports to the login screen that opened it:
 * the user's choices on it and the outcome; only success carries the authentication result.
 */
interface OneTapLoginCallBack {
    /** "Other login ways" was tapped. */
    fun onChangeLoginWay()

    /** The WeChat button was tapped. */
    fun onWechatClick()

    /** The one-tap login button was tapped. */
    fun onAuthorizeClick()

    fun onError(error: Throwable)

    fun onWechatLoginSuccess(result: AuthenticationResult)
}
