/*
 * Shows blocking dialogs that explain missing camera or microphone access and offer to open the
 * system settings page for this app. The public functions only forward to private builders. On the
 * settings button the activity is finished and the callback is not called, so the caller hears
 * back only when the user gives up, as PermissionStatus.Ignore.
 */
package com.liulishuo.sprout.jsbridge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.liulishuo.sprout.R
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.utils.showDialog
fun showCameraDialog(activity : Activity , callback: ICheckPermission.CheckPermissionCallBack) {
    buildCameraDialog(activity, callback)
}

fun showRecordDialog(activity : Activity , callback: ICheckPermission.CheckPermissionCallBack) {
    buildRecordDialog(activity, callback)
}


/**
 * Builds the camera version of the dialog; the text is taken from string resources at build time,
 * using the activity as context.
 */
private fun buildCameraDialog(
    activity : Activity,
    callback: ICheckPermission.CheckPermissionCallBack
) {
    val dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.can_not_study_aix))
            .setMessage(activity.getString(R.string.can_not_video_hint))
            .setPositiveButton(activity.getString(R.string.go_for_setup)) { d, _ ->
                val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}")).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    // Assignment replaces any flags already on the intent rather than adding to
                    // them, leaving only FLAG_ACTIVITY_NEW_TASK.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                activity.startActivity(intent)
                // The requesting activity is closed right after settings is launched, so it does
                // not stay open behind the settings screen.
                activity.finish()
                d.dismiss()
            }
            .setNegativeButton(activity.getString(R.string.give_up)) { d, _ ->
                callback.onPermissionStatus(PermissionStatus.Ignore)
                d.dismiss()
            }
            .setCancelable(false)
            .create()
    dialog.showDialog()
}

/**
 * Same flow as buildCameraDialog, except the settings button also records an analytics action
 * before leaving.
 */
private fun buildRecordDialog(
       activity : Activity,
       callback: ICheckPermission.CheckPermissionCallBack

) {
    val dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.can_not_record))
            .setMessage(activity.getString(R.string.can_not_record_hint))
            .setPositiveButton(activity.getString(R.string.go_for_setup)) { d, _ ->
                UmsHelper.trackAction(
                    "click_ok_microphone_permission",
                    mapOf(
                        "page_name"  to "course",
                        "category" to "home"
                    )
                )
                val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}")).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                activity.startActivity(intent)
                activity.finish()
                d.dismiss()
            }
            .setNegativeButton(activity.getString(R.string.give_up)) { d, _ ->
                callback.onPermissionStatus(PermissionStatus.Ignore)
                d.dismiss()
            }
            .setCancelable(false)
            .create()
    dialog.showDialog()

}
