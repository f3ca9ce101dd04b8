/*
 * Login failure carrying QQ's UI error, which may be null.
 */
package com.liulishuo.russell.qq

import com.tencent.tauth.UiError

data class QQLoginError(val uiError: UiError?) : Exception("QQ login error: ${uiError?.errorCode}: ${uiError?.errorMessage}\n${uiError?.errorDetail}"), QQException
