package com.liulishuo.sprout.launcher

import com.liulishuo.russell.AuthenticationResult

/**
 * Progress callbacks for one-tap login; only success carries the authentication result.
 */
interface OneTapLoginCallBack {
    fun onError(throwable: Throwable)
    fun onLoginStart()
    fun onLoginDismiss()
    fun onLoginCancel()
    fun onLoginSuccess(result: AuthenticationResult)
}
