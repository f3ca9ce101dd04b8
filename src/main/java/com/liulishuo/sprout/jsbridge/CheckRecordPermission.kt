/*
 * Reports the microphone (RECORD_AUDIO) permission state through the callback. If it is already
 * granted, Grant is sent at once. If it is missing and prompting is not allowed, Reject is sent
 * without any UI. Otherwise a system request is made: full grant gives Grant, anything else shows
 * the settings dialog, which ends in Ignore or leaves the app for settings.
 */
package com.liulishuo.sprout.jsbridge

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.utils.PermissionHelper

class CheckRecordPermission : ICheckPermission {

    override fun checkPermission(
        param: CheckPermissionParam,
        activity : Activity ,
        callback: ICheckPermission.CheckPermissionCallBack
    ) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (param.requestIfNotGranted) {
                UmsHelper.trackAction(
                    "show_microphone_permission",
                    mapOf(
                        "page_name"  to "course",
                        "category" to "home"
                    )
                )
                PermissionHelper.requestPermission(
                    activity,
                    200,
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    object : PermissionHelper.CallBack {
                        override fun onAllGranted() {
                            UmsHelper.trackAction(
                                "click_ok_microphone_permission_system",
                                mapOf(
                                    "page_name"  to "course",
                                    "category" to "home"
                                )
                            )
                            callback.onPermissionStatus(PermissionStatus.Grant)
                        }

                        // The permissions array is not inspected; this path always tracks a cancel
                        // and shows the settings dialog, so no status is sent unless the user
                        // gives up there.
                        override fun onPermissionsResult(permissions: Array<PermissionHelper.PermissionResult>) {
                            UmsHelper.trackAction(
                                "click_cancel_microphone_permission_system",
                                mapOf(
                                    "page_name"  to "course",
                                    "category" to "home"
                                )
                            )
                            showRecordDialog(activity, callback)
                        }
                    }
                )
            } else {
                callback.onPermissionStatus(PermissionStatus.Reject)
            }
            // Returning here keeps the Grant below from firing after Reject or while the system
            // request is still pending.
            return
        }
        callback.onPermissionStatus(PermissionStatus.Grant)
    }
}
