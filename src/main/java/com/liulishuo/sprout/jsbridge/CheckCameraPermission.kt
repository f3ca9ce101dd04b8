/*
 * Reports camera permission status through the given callback. It reports Grant when the
 * permission is already held. Otherwise, if requestIfNotGranted is set, it asks the system with
 * request code 300 and reports Grant only when all permissions are granted, handing any other
 * outcome to showCameraDialog. Without the flag it reports Reject at once.
 */
package com.liulishuo.sprout.jsbridge

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.liulishuo.sprout.utils.PermissionHelper

class CheckCameraPermission : ICheckPermission {

    override fun checkPermission(param: CheckPermissionParam, activity: Activity, callback: ICheckPermission.CheckPermissionCallBack) {

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionStatus(PermissionStatus.Grant)
        } else if (param.requestIfNotGranted) {
            // The request is asynchronous, so the callback fires later from PermissionHelper
            // rather than before checkPermission returns.
            PermissionHelper.requestPermission(activity, 300,
                    arrayOf(Manifest.permission.CAMERA), object : PermissionHelper.CallBack {
                override fun onAllGranted() {
                    callback.onPermissionStatus(PermissionStatus.Grant)
                }

                override fun onPermissionsResult(permissions: Array<PermissionHelper.PermissionResult>) {
                    showCameraDialog(activity, callback)
                }
            })
        } else {
            callback.onPermissionStatus(PermissionStatus.Reject)
        }
    }

}
