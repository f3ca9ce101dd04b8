/*
 * Wraps Android runtime permission checks and requests for camera, microphone and storage behind
 * one listener that reports granted or denied along with a request code. Each public request goes
 * through requestPermissionsWithNotice. That method may first show a non-cancelable notice dialog
 * and asks for the permissions only after a dialog button is pressed. requestPermissions then
 * hands the array to Dexter and maps Dexter's report to the listener. The has… checks only read
 * the current grant state and never prompt.
 */
package com.liulishuo.sprout.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.liulishuo.sprout.R

object DexterPermissionHelper {
    /**
     * The requestCode passed back is one of the constants below, or whatever code the caller gave
     * requestPermissionsWithNotice, so one listener can tell several requests apart.
     */
    interface PermissionsCheckListener {
        fun onGranted(requestCode: Int)
        fun onDenied(requestCode: Int)
    }

    const val STORAGE_REQUEST_CODE = 0
    const val AUDIO_REQUEST_CODE = 1
    const val CAMERA_REQUEST_CODE = 2

    fun hasCameraPermission(context: Context): Boolean = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED

    fun hasRecordAudioPermission(context: Context): Boolean = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * From Android 13 (TIRAMISU) on this returns true without checking anything; below that both
     * READ and WRITE external storage must be granted, so one missing grant yields false.
     */
    fun hasStoragePermissions(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            true
        } else {
            (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED)
        }

    fun requestRecordAudioPermission(activity: Activity, listener: PermissionsCheckListener) {
        requestPermissionsWithNotice(
            activity,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            listener,
            AUDIO_REQUEST_CODE
        )
    }

    fun requestCameraPermission(activity: Activity, listener: PermissionsCheckListener) {
        requestPermissionsWithNotice(
            activity,
            arrayOf(Manifest.permission.CAMERA),
            listener,
            CAMERA_REQUEST_CODE
        )
    }

    fun requestStoragePermission(activity: Activity, listener: PermissionsCheckListener) {
        requestPermissionsWithNotice(
            activity,
            storagePermissions,
            listener,
            STORAGE_REQUEST_CODE
        )
    }

    fun requestStoragePermissionWithNotice(
        activity: Activity,
        notice: String,
        listener: PermissionsCheckListener
    ) {
        requestPermissionsWithNotice(
            activity,
            storagePermissions,
            listener,
            STORAGE_REQUEST_CODE,
            notice
        )
    }

    /**
     * An empty dialogNotice means no custom text, so the text comes from
     * PermissionHelper.getPermissionNotice; if that is also empty, no dialog is shown and the
     * request starts at once. When AppUtil.isGameProcess is true for the activity, the notice step
     * is skipped entirely.
     */
    fun requestPermissionsWithNotice(
        activity: Activity,
        permissions: Array<String>,
        listener: PermissionsCheckListener,
        requestCode: Int,
        dialogNotice: String = ""
    ) {
        if (AppUtil.isGameProcess(activity)) {
            requestPermissions(activity, permissions, listener, requestCode)
        } else {
            val notice: CharSequence = if (dialogNotice.isEmpty()) {
                PermissionHelper.getPermissionNotice(activity, permissions)
            } else {
                dialogNotice
            }
            if (notice.isNotEmpty()) {
                PermissionDialog.create(activity)
                    .withCancelable(false)
                    .withTitleRes(R.string.permission_notice_title)
                    .withContent(notice)
                    .withClickListener(object : PermissionDialog.PermissionDialogClickListener {
                        // isPositive is ignored, so either button starts the system request.
                        override fun onButtonClick(isPositive: Boolean, view: View?): Boolean {
                            requestPermissions(activity, permissions, listener, requestCode)
                            return false
                        }
                    })
                    .show()
            } else {
                requestPermissions(activity, permissions, listener, requestCode)
            }
        }
    }

    private fun requestPermissions(
        activity: Activity,
        permissions: Array<String>,
        listener: PermissionsCheckListener,
        requestCode: Int
    ) {
        // Below Android 6.0 (M) permissions are granted at install time, so the listener is told
        // granted straight away without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Dexter.withActivity(activity)
                .withPermissions(*permissions)
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        // Success needs every requested permission granted. For example, if one of
                        // the two storage permissions is denied, 1 granted response against an
                        // array size of 2 calls onDenied.
                        if (report.getGrantedPermissionResponses().size == permissions.size) {
                            listener.onGranted(requestCode)
                        } else {
                            listener.onDenied(requestCode)
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        list: List<PermissionRequest>,
                        permissionToken: PermissionToken
                    ) {
                        // No rationale of its own is shown; continuing the token lets the system
                        // prompt appear so the report still arrives.
                        permissionToken.continuePermissionRequest()
                    }
                })
                .check()
        } else {
            listener.onGranted(requestCode)
        }
    }

    /**
     * The storage request methods ask for these on every API level, even though
     * hasStoragePermissions stops checking them from TIRAMISU on.
     */
    private val storagePermissions: Array<String> = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
}
