/*
 * Answers the Flutter "call_permission_method" call by checking record or notification permission.
 * The request carries an integer index into Permission and a flag that says whether to request the
 * permission if it is not granted. The matching checker runs against the current FlutterBoost
 * activity. It replies through its callback with the PermissionStatus ordinal wrapped in
 * PermissionCallback.
 */
package com.liulishuo.sprout.flutter.channels

import com.idlefish.flutterboost.FlutterBoost
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.jsbridge.CheckNotificationPermission
import com.liulishuo.sprout.jsbridge.CheckPermissionParam
import com.liulishuo.sprout.jsbridge.CheckRecordPermission
import com.liulishuo.sprout.jsbridge.ICheckPermission
import com.liulishuo.sprout.jsbridge.PermissionStatus

@FlutterBridge(name = "com.liulishuo.sprout.permission")
class FlutterPermissionBridge : BaseFlutterBridge() {

  @FlutterMethod(name = "call_permission_method")
  fun onCall(permission: PermissionCall, callback: FlutterMethodCallback) {
    val activity = FlutterBoost.instance().currentActivity()
    // The index is looked up in Permission.values(), so 0 is Record and 1 is Notification. Any
    // other index throws ArrayIndexOutOfBoundsException and no reply is sent.
    when (Permission.values()[permission.permission]) {
      Permission.Record -> {
        val param = CheckPermissionParam(permission.requestIfNotGranted)
        recordChecker.checkPermission(param, activity, object : ICheckPermission.CheckPermissionCallBack {
          override fun onPermissionStatus(status: PermissionStatus) {
            callback.onSuccess(PermissionCallback(status.ordinal))
          }
        })
      }
      Permission.Notification -> {
        val param = CheckPermissionParam(permission.requestIfNotGranted)
        notificationChecker.checkPermission(param, activity, object : ICheckPermission.CheckPermissionCallBack {
          override fun onPermissionStatus(status: PermissionStatus) {
            callback.onSuccess(PermissionCallback(status.ordinal))
          }
        })
      }
    }

  }

  /**
   * Both checkers are created once per bridge and reused on every call.
   */
  private val recordChecker = CheckRecordPermission()
  private val notificationChecker = CheckNotificationPermission()
  data class PermissionCall(var permission: Int, var requestIfNotGranted: Boolean = true) :
      SPKeepable

  data class PermissionCallback(private val status: Int) : SPKeepable

  /**
   * The declaration order sets the integer index that Flutter must send.
   */
  enum class Permission : SPKeepable {
    Record, Notification
  }
}
