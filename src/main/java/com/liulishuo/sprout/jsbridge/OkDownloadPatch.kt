/*
 * Returns a download's file path. If the task is a DownloadTaskAdapter whose underlying task has a
 * file, it uses that file's absolute path; otherwise it uses the task's targetFilePath, or null.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.DownloadTaskAdapter

class OkDownloadPatch {
    fun getDownloadFilePath(task: BaseDownloadTask?): String? {
        (task as? DownloadTaskAdapter)?.let {
            it.downloadTask?.file?.absolutePath?.let { path -> return path }
        }

        return task?.targetFilePath
    }
}
