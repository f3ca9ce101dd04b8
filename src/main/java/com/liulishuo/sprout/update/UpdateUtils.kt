/*
 * Offers an app update and installs the downloaded package. showUpdateDialog warns by toast when
 * notifications are off, then either queues the dialog with MainDialogManager on the home page or
 * builds it at once. buildUpdateDialog starts the download on confirm, reports the dialog's
 * display and the user's choice through trackEvent, and records the prompt date with
 * UpdateManager. installApk passes a finished file to the system installer through a view intent.
 */
package com.liulishuo.sprout.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.sprout.R
import com.liulishuo.sprout.homepage.home.model.MainTab
import com.liulishuo.sprout.prioritydialog.DialogType
import com.liulishuo.sprout.prioritydialog.MainDialogManager
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.ums.UmsEvent
import java.io.File

object UpdateUtils {

    /**
     * 显示升级提示弹框
     */
    fun showUpdateDialog(
        context: Context,
        model: UpdateApi.UpdateModel,
        isHomePage: Boolean
    ) {
        val manager = NotificationManagerCompat.from(context)
        // Download progress is reported through a notification listener, so when notifications are
        // disabled the user only gets a short toast and the dialog still appears.
        if (!manager.areNotificationsEnabled()) {
            val tip = context.getString(R.string.notification_reminder)
            ToastUtil.showShort(context, tip)
        }
        // Any exception from queueing or building the dialog is printed and swallowed, so it never
        // reaches the caller.
        try {
            if (isHomePage) {
                // On the home page the dialog waits its turn in the study tab's queue as a
                // CheckUpdate dialog, and the queue's callback builds it.
                MainDialogManager.showInQueue(MainTab.STUDY_TAB, DialogType.CheckUpdate) { _, _ ->
                    buildUpdateDialog(context, model, isHomePage)
                }
            } else {
                buildUpdateDialog(context, model, isHomePage)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun buildUpdateDialog(
        context: Context,
        model: UpdateApi.UpdateModel,
        isHomePage: Boolean
    ) {
        // The dialog is set not cancelable, so back or an outside tap cannot close it and the user
        // must choose confirm or cancel.
        val builder = AlertDialog.Builder(context)
            .setTitle(R.string.update_dialog_title)
            .setMessage(model.updateMessage)
            .setPositiveButton(
                R.string.update_dialog_confirm
            ) { _, _ ->
                val notificationTitle = context.getString(
                    R.string.update_download_title,
                    model.versionName
                )
                // Downloads into the external cache directory, which is passed as a directory
                // rather than a file path, while the notification listener reports progress.
                FileDownloader.getImpl().create(model.downloadUrl)
                    .setPath(context.externalCacheDir!!.absolutePath, true)
                    .setListener(
                        UpdateDownloadNotification.create(context, notificationTitle)
                    )
                    .start()
                // Category and page name follow the dialog's source: home/course or
                // setting/setting_page, the same pair used for the show and decline events.
                if (isHomePage) {
                    trackEvent("home", "course", "agree_upgrade")
                } else {
                    trackEvent("setting", "setting_page", "agree_upgrade")
                }
            }
            .setNegativeButton(
                R.string.update_dialog_cancel
            ) { dialog, _ ->
                dialog.dismiss()
                if (isHomePage) {
                    trackEvent("home", "course", "disagree_upgrade")
                } else {
                    trackEvent("setting", "setting_page", "disagree_upgrade")
                }
            }
            .setCancelable(false)
        if (isHomePage) {
            // Shown from the home dialog queue, which moves on to its next dialog once this closes.
            builder.setOnDismissListener { MainDialogManager.onDialogDismiss() }
            // Posted to the main looper so that the dialog is created and shown on the UI thread,
            // and the show event is tracked only when that runs.
            Handler(Looper.getMainLooper()).post {
                builder.create().showDialog()
                trackEvent("home", "course", "app_upgrade_dialog_show")
            }
        } else {
            builder.create().showDialog()
            trackEvent("setting", "setting_page", "app_upgrade_dialog_show")
        }
        // Runs right after scheduling, so on the home page the date is saved before the posted
        // dialog actually appears.
        UpdateManager.saveUpdateDate(context)
    }

    private fun trackEvent(category: String, pageName: String, eventName: String) {
        UmsEvent.onEvent(
            eventName,
            mapOf(
                "page_name" to pageName,
                "category" to category
            )
        )
    }

    /**
     * 安装apk
     */
    fun installApk(context: Context, apkPath: String) {
        // Tries a FileProvider content URI with a read grant. If the file lies outside the
        // provider's paths, getUriForFile throws IllegalArgumentException and a file URI is used
        // instead, with the VM policy replaced by an empty one so that StrictMode does not flag
        // the file URI.
        fun getUri(context: Context, file: File, intent: Intent): Uri? {
            var uri: Uri
            try {
                uri = FileProvider.getUriForFile(context, "com.liulishuo.sprout.fileProvider", file)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: IllegalArgumentException) {
                StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
                uri = Uri.fromFile(file)
            }
            return uri
        }

        val mIntent = Intent(Intent.ACTION_VIEW)
        val apkFile = File(apkPath)
        // Assigned before getUri adds the read-grant flag, because assigning it afterwards would
        // overwrite that grant; NEW_TASK lets a non-activity context start the installer.
        mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val uri = getUri(context, apkFile, mIntent)
            mIntent.setDataAndType(uri, "application/vnd.android.package-archive")
        } else {
            mIntent.setDataAndType(
                Uri.fromFile(apkFile),
                "application/vnd.android.package-archive"
            )
        }
        context.startActivity(mIntent)
    }
}
