package com.liulishuo.sprout.jsbridge

import android.app.Activity

/**
 * One runtime-permission check (camera, record, notification) shared by the web bridge, the
 * Flutter permission channel and the settings screen: each checks, asks when
 * [CheckPermissionParam.requestIfNotGranted] says so, and answers one [PermissionStatus].
 */
interface ICheckPermission {

    fun checkPermission(param: CheckPermissionParam, activity: Activity, callback: CheckPermissionCallBack)

    /** Receives the outcome of a check. */
    interface CheckPermissionCallBack {
        fun onPermissionStatus(status: PermissionStatus)
    }
}
