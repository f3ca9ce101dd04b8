/*
 * Exposes a script-callable "getBizNotificationPermission" method. It passes the request and the
 * stored activity to an INotifyPermission implementation. A wrapper relays that implementation's
 * answer back to the script through the Callback: a result becomes a JSON object with a
 * "hasGranted" flag, and a failure becomes a bridge error.
 */
package com.liulishuo.sprout.jsbridge

import android.app.Activity
import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.Error
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.sprout.utils.SproutLog

class NotificationPermissionBridge(
        private val notifyPermission: INotifyPermission,
        private var activity: Activity
) : BaseSproutJsBridge() {

    @JsMethod("getBizNotificationPermission")
    fun getBizNotificationPermission(param: BizNotificationPermissionParam, callback: Callback) {
        SproutLog.d("NotificationPermissionBridge", "getBizNotificationPermission param= ${param.requestIfNotGranted}")
        notifyPermission.requestNotificationPermission(param, activity, BizNotifyPermissionCallBack(callback))
    }

    class BizNotifyPermissionCallBack(private val callback: Callback) : INotifyPermission.BizNotificationPermissionCallBack {
        override fun onResult(isOpen: Boolean) {
            callback.success(JsonObject().apply {
                addProperty("hasGranted", isOpen)
            })
            SproutLog.d("NotificationPermissionBridge", "onBizNotifyResult = $isOpen")
        }

        /**
         * A BizNotifyException maps to error code 1301 with a fixed message. Any other throwable
         * is converted by Error.fromThrowable.
         */
        override fun onError(it: Throwable) {
            callback.error(
                    when (it) {
                        is INotifyPermission.BizNotifyException -> Error.create(1301, "Request failed", null)
                        else -> Error.fromThrowable(it)
                    }
            )
        }

    }

}
