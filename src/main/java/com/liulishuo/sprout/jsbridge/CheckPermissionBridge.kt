/*
 * Exposes three permission queries (microphone, camera, notifications) to JavaScript, each handing
 * the held activity and the request flag to its own injected ICheckPermission checker. Each
 * checker decides whether to prompt and answers through CheckPermissionCallBack, which turns the
 * PermissionStatus into a JSON reply. Because the reply carries the enum ordinal, the JS side
 * depends on the declaration order of PermissionStatus.
 */
package com.liulishuo.sprout.jsbridge

import android.app.Activity
import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.sprout.utils.SproutLog

class CheckPermissionBridge(
    private val cameraChecker: ICheckPermission,
    private val recordChecker: ICheckPermission,
    private val notificationChecker: ICheckPermission,
    private var activity: Activity
) : BaseSproutJsBridge() {


    /**
     * The JS name differs from the Kotlin name; whether a system prompt may appear is left
     * entirely to recordChecker, driven by param.requestIfNotGranted.
     */
    @JsMethod("getRecordPermission")
    fun requestRecordPermission(param: CheckPermissionParam, callback: Callback) {
        SproutLog.d("CheckPermissionCallBack", "getRecordPermission = ${param.requestIfNotGranted}")
        recordChecker.checkPermission(
            param,
            activity,
            CheckPermissionCallBack(callback)
        )
    }

    @JsMethod("getCameraPermission")
    fun requestCameraPermission(param: CheckPermissionParam, callback: Callback) {
        SproutLog.d("CheckPermissionCallBack", "getCameraPermission = ${param.requestIfNotGranted}")
        cameraChecker.checkPermission(
            param,
            activity,
            CheckPermissionCallBack(callback)
        )
    }

    @JsMethod("getNotificationPermission")
    fun requestNotificationPermission(param: CheckPermissionParam, callback: Callback) {
        SproutLog.d("CheckPermissionCallBack", "getNotificationPermission = ${param.requestIfNotGranted}")
        notificationChecker.checkPermission(
            param,
            activity,
            CheckPermissionCallBack(callback)
        )
    }

    /**
     * Adapts the checker callback to the JS Callback; a new one is made per call, so each JS
     * request gets exactly the replies its checker sends.
     */
    class CheckPermissionCallBack(private val callback: Callback) : ICheckPermission.CheckPermissionCallBack {
        override fun onPermissionStatus(status: PermissionStatus) {
            callback.success(JsonObject().apply {
                // The ordinal, not the name, is sent, so reordering or inserting PermissionStatus
                // constants changes the numbers JavaScript receives.
                addProperty("status", status.ordinal)
            })
            SproutLog.d("CheckPermissionCallBack", "= ${status.ordinal}")
        }
    }

}
