/*
 * Asks the system for runtime permissions, optionally showing an explanatory dialog first, and
 * routes the answer back to a caller's CallBack. requestPermission stores the callback under its
 * request code, drops permissions already granted, and either reports all-granted at once or
 * passes the rest to requestPermissionsWithNotice. The activity must forward its permission result
 * to handlePermissionResult with the same request code, which takes the callback out and reports
 * either all-granted or each denied permission. The callback map lives in this object, so it is
 * shared by every caller in the process.
 */
package com.liulishuo.sprout.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.SparseArray
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.liulishuo.sprout.R

object PermissionHelper {

  /**
   * Pending callbacks keyed by request code. An entry lives until handlePermissionResult runs or
   * the request turns out to need no prompt. A second request with the same code replaces the
   * earlier callback.
   */
  private val callBacks = SparseArray<CallBack>()

  fun getPermissionNotice(context: Context, permissions: Array<String>): String {
    return when {
      // Branches are checked in order and the first match wins, so asking for both RECORD_AUDIO
      // and CAMERA gets the recording notice. A set matching no branch gives an empty string,
      // which means no dialog.
      permissions.contains(Manifest.permission.RECORD_AUDIO) -> context.getString(R.string.permission_notice_record)
      permissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE) || permissions.contains(
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      ) ->
        context.getString(R.string.permission_notice_storage)
      permissions.contains(Manifest.permission.CAMERA) -> context.getString(R.string.permission_notice_camera)
      permissions.contains(Manifest.permission.READ_PHONE_STATE) -> context.getString(R.string.permission_notice_phone)
      permissions.contains(Manifest.permission.READ_PHONE_STATE) -> context.getString(R.string.permission_notice_phone)
      else -> ""
    }
  }

  fun requestPermission(
    activity: Activity,
    requestCode: Int,
    permissions: Array<String>,
    callBack: CallBack,
    notice: String = ""
  ) {
    // Stored before the check because handlePermissionResult looks it up by request code when the
    // system answers.
    callBacks.append(requestCode, callBack)
    val toRequest = ArrayList<String>()
    for (permission in permissions) {
      if (ContextCompat.checkSelfPermission(
          activity,
          permission
        ) != PackageManager.PERMISSION_GRANTED
      ) {
        toRequest.add(permission)
      }
    }
    // With nothing left to ask for, the callback is dropped at once and reported all-granted
    // without any system prompt.
    if (toRequest.size == 0) {
      callBacks.remove(requestCode)
      callBack.onAllGranted()
    } else {
      requestPermissionsWithNotice(
        activity,
        toRequest.toTypedArray(),
        requestCode,
        notice
      )
    }
  }

  fun requestPermissionsWithNotice(
    context: Activity,
    permissions: Array<String>,
    requestCode: Int,
    notice: String = ""
  ) {
    // When AppUtil.isGameProcess reports true, the notice is never shown, even if the caller
    // passed one.
    if (AppUtil.isGameProcess(context)) {
      ActivityCompat.requestPermissions(context, permissions, requestCode)
      return
    }
    // A caller-supplied notice wins; otherwise one is derived from the permissions, and an empty
    // result skips the dialog.
    val noticeText = notice.ifEmpty { getPermissionNotice(context, permissions) }
    if (noticeText.isNotEmpty()) {
      // The dialog can't be cancelled, so the system request starts only from its button click.
      PermissionDialog.create(context)
        .withCancelable(false)
        .withTitleRes(R.string.permission_notice_title)
        .withContent(noticeText)
        .withClickListener { _, _ ->
          ActivityCompat.requestPermissions(context, permissions, requestCode)
          false
        }
        .show()
    } else {
      ActivityCompat.requestPermissions(context, permissions, requestCode)
    }
  }

  data class PermissionResult(val permission: String, val notAsk: Boolean)

  interface CallBack {
    fun onAllGranted()
    fun onPermissionsResult(requestPermissions: Array<PermissionResult>)
  }

  fun handlePermissionResult(
    activity: Activity,
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    // The entry is removed before the null check, so each result reaches a callback at most once.
    // An empty grantResults, as when the request is interrupted, calls neither callback method.
    val callBack = callBacks[requestCode]
    callBacks.remove(requestCode)
    if (callBack == null) return
    if (grantResults.isNotEmpty()) {
      val permissionsToRequest = ArrayList<String>()
      for (i in grantResults.indices) {
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
          permissionsToRequest.add(permissions[i])
        }
      }
      if (permissionsToRequest.size == 0) {
        callBack.onAllGranted()
      } else {
        val results = permissionsToRequest
            .map {
              // notAsk is true when the system says no rationale should be shown; after a denial
              // this typically means the user chose not to be asked again.
              PermissionResult(
                it,
                !ActivityCompat.shouldShowRequestPermissionRationale(
                  activity,
                  it
                )
              )
            }
        callBack.onPermissionsResult(results.toTypedArray())
      }
    }
  }
}
