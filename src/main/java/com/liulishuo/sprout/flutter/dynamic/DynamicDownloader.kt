/*
 * Downloads a batch of items to their temporary paths, checks each finished file's MD5 against the
 * item's expected value, moves it to its destination path and signals the callback. `download`
 * resets the shared task list, file/item pairs and failure flag, then queues every task with one
 * listener whose callbacks read that state. Any failure goes through `fail`, which marks the batch
 * failed, pauses every queued task and reports the message. `onComplete` fires only from the
 * finish callback, once no failure was flagged and every destination file exists.
 */
package com.liulishuo.sprout.flutter.dynamic

import android.util.Log
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloadQueueSet
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.flutter_dynamic_library.DownloadItem
import com.liulishuo.flutter_dynamic_library.DownloaderCallback
import com.liulishuo.flutter_dynamic_library.IDownloader
import com.liulishuo.flutter_dynamic_library.ParseUtils
import com.liulishuo.sprout.utils.SproutLog
import java.io.File

class DynamicDownloader : IDownloader {
    private val TAG = "DynamicDownloader"
    /**
     * Tasks of the current batch, kept so that a failure can pause all of them.
     */
    private val downloadTasks = ArrayList<BaseDownloadTask>()
    /**
     * Each temporary file paired with its item; the finish callback finds the item for a task by
     * comparing paths.
     */
    private val downloadPairs = ArrayList<Pair<File, DownloadItem>>()
    /**
     * Once set during a batch, it keeps `onComplete` from firing for the rest of that batch.
     */
    private var batchFailed = false

    override fun download(downloadItemList: List<DownloadItem>, downloaderCallback: DownloaderCallback) {
        // The instance is reused across calls, so the previous batch's state is cleared before the
        // new one is queued.
        downloadTasks.clear()
        downloadPairs.clear()
        batchFailed = false
        for (downloadItem in downloadItemList) {
            val targetFile = File(downloadItem.targetTempPath)
            // A leftover temporary file from an earlier run is removed before the new download is
            // queued.
            if (targetFile.exists()) {
                targetFile.delete()
            }

            downloadPairs.add(Pair(targetFile, downloadItem))
            downloadTasks.add(FileDownloader.getImpl()
                    .create(downloadItem.downloadUrl)
                    .setPath(downloadItem.targetTempPath, true)
                    .pC(1))

            SproutLog.d(TAG, "start download ${downloadItem.downloadUrl}")
        }

        FileDownloadQueueSet(object : FileDownloadListener() {
            // Shared by the error callback and the MD5 and move checks in the finish callback.
            private fun fail(message: String) {
                batchFailed = true
                callPauseTasks()
                downloaderCallback.onError(message)
            }

            override fun a(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
            }

            override fun b(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
            }

            override fun e(task: BaseDownloadTask?) {
            }

            override fun error(baseDownloadTask: BaseDownloadTask, e: Throwable?) {
                SproutLog.e(TAG, "download error ${baseDownloadTask.url}", e)
                // A throwable without a message falls back to a fixed text.
                fail(e?.message ?: "下载出错")
            }

            override fun d(baseDownloadTask: BaseDownloadTask) {
                Log.d(TAG, "finish download ${baseDownloadTask.url}")
                // Only the pair whose temporary path equals the task's path is handled. The file
                // is verified and moved, or the batch is failed.
                for (downloadPair in downloadPairs) {
                    if (baseDownloadTask.path == downloadPair.first.path) {
                        if (downloadPair.second.md5 == ParseUtils.computeMd5(File(baseDownloadTask.path))) {
                            if (!downloadPair.first.renameTo(File(downloadPair.second.targetDesPath))) {
                                fail("failed to move downloaded file to destination.")
                            }
                        } else {
                            fail("downloaded file's md5 not match origin md5.")
                        }
                        // The temporary file is deleted after the check, whether it passed or
                        // failed.
                        downloadPair.first.delete()
                    }
                }

                // Completion is judged by the files on disk. With three items, the first two
                // finishing still leaves the third destination missing, so `onComplete` fires only
                // after the last one arrives.
                if (!batchFailed && allFilesExist()) {
                    Log.d(TAG, "all download success")
                    downloaderCallback.onComplete()
                }
            }

            override fun c(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
            }

            override fun c(task: BaseDownloadTask) {
            }
        })
                .ahI()
                .pJ(1)
                .Y(downloadTasks)
                .start()
    }

    private fun callPauseTasks() {
        for (task in downloadTasks) {
            task.pause()
        }
    }


    /**
     * Returns true only if every item's destination file exists, and true for an empty batch.
     */
    @Synchronized
    private fun allFilesExist(): Boolean {
        for (downloadPair in downloadPairs) {
            val targetFile = File(downloadPair.second.targetDesPath)
            if (!targetFile.exists()) {
                return false
            }
        }

        return true
    }


}
