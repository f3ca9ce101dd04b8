/*
 * Declares a notification permission request made from an Activity, answering through a callback
 * with either a boolean result or an error.
 */
package com.liulishuo.sprout.jsbridge

import android.app.Activity

interface INotifyPermission {
    interface BizNotificationPermissionCallBack {
        fun onError(result: Throwable)
        fun onResult(result: Boolean)
    }
    class BizNotifyException(cause: Throwable? = null): Exception(cause)
    fun requestNotificationPermission(
        param: BizNotificationPermissionParam,
        activity: Activity,
        callBack: BizNotificationPermissionCallBack
    )
}
