package com.liulishuo.sprout.update

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.SproutNotification
import com.liulishuo.sprout.utils.SproutLog

/**
 * The progress of the new version's download, shown as a notification while the update dialog's
 * download runs; when the file is complete the installer is opened on it ([UpdateUtils.installApk]).
 */
object UpdateDownloadNotification {

    private const val TAG = "UpdateDownload"
    private const val NOTIFICATION_ID = 0x5eed

    /** A listener for one download whose notification is titled [title]. */
    fun create(context: Context, title: String): FileDownloadListener {
        val appContext = context.applicationContext ?: context
        return object : FileDownloadListener() {
            override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                show(appContext, title, soFarBytes, totalBytes)
            }

            override fun completed(task: BaseDownloadTask?) {
                NotificationManagerCompat.from(appContext).cancel(NOTIFICATION_ID)
                val path = task?.targetFilePath ?: return
                UpdateUtils.installApk(appContext, path)
            }

            override fun error(task: BaseDownloadTask?, e: Throwable?) {
                SproutLog.e(TAG, "download failed ${task?.url}", e)
                NotificationManagerCompat.from(appContext).cancel(NOTIFICATION_ID)
            }
        }
    }

    private fun show(context: Context, title: String, soFar: Int, total: Int) {
        try {
            val builder = SproutNotification.createChannelBuilder()
                .setSmallIcon(R.mipmap.icon_launcher)
                .setContentTitle(title)
                .setOnlyAlertOnce(true)
                .setProgress(if (total > 0) total else 0, soFar, total <= 0)
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build())
        } catch (e: SecurityException) {
            // No permission to post notifications: the download goes on without one.
            SproutLog.e(TAG, "no notification", e)
        }
    }
}
