/*
 * Downloads remote files into a local directory, either as one zip that is checked and unpacked or
 * as a batch of plain files. downloadZip runs one task through a queue set whose listener checks
 * the md5, unzips into outputDir and then creates a marker directory so later calls can skip the
 * work. downloadBatch maps each URL to a target file, skips or deletes existing files depending on
 * force, and hands the rest to SimpleDownLoader. Pre-existing files and new results all feed one
 * CheckDownload, which calls the batch callback after every addition.
 */
package com.liulishuo.sprout.jsbridge

import android.content.Context
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloadQueueSet
import com.liulishuo.sprout.utils.Md5FileNameGenerator
import com.liulishuo.sprout.utils.Md5Util
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ZipHelper
import java.io.File

class FileDownloader(val context: Context): IFileDownload {
    private val cacheDir = context.cacheDir

    override fun downloadZip(
        url: String,
        md5: String?,
        outputDir: String,
        force: Boolean,
        callback: IFileDownload.DownloadZipCallback
    ) {
        // 校验文件已存在，不用下载
        val md5OutputDir = File(outputDir, Md5FileNameGenerator.md5(url))
        SproutLog.i("FileDownloader", "downloadZip ${md5OutputDir.absolutePath}  $force  ${md5OutputDir.exists()}")
        // The marker directory is named by the md5 of the URL and is created only after a
        // successful unzip, so with force false a repeat call completes at once without a request.
        if (md5OutputDir.exists() && !force) {
            callback.onComplete()
            return
        }

        var downloadQueueSet = FileDownloadQueueSet(object : FileDownloadListener() {
            override fun d(task: BaseDownloadTask?) {
                val tmpFilePath = OkDownloadPatch().getDownloadFilePath(task)


                // md5校验
                if (!md5.isNullOrEmpty()) {
                    // A null or empty md5 skips this check. On a mismatch the temporary file is
                    // deleted and onError fires before any unzip, so outputDir is left untouched.
                    val downloadedMd5 = Md5Util.fileMd5(File(tmpFilePath))
                    if (downloadedMd5 != md5) {
                        SproutLog.d("GameFileDownloadJsBridge", "md5 no match url =$url")
                        File(tmpFilePath).delete()
                        callback.onError(url, IllegalStateException("md5 no match"))
                        return
                    }
                }

                // 解压
                val ret = ZipHelper.unzip(tmpFilePath, outputDir)
                // The temporary file is removed and the marker is created only on success, so
                // after a failed unzip the next call downloads again.
                if (ret) {
                    File(tmpFilePath).delete()
                    // 创建标记目录，下次可跳过下载
                    md5OutputDir.mkdirs()
                    callback.onComplete()
                } else {
                    callback.onError(url, IllegalStateException("unZipFolder failed"))
                    SproutLog.d("GameFileDownloadJsBridge", "unZipFolder failed")
                }
            }

            override fun a(task: BaseDownloadTask?, e: Throwable?) {
                callback.onError(url, e)
            }

            override fun b(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                callback.onProgress(soFarBytes.toLong(), totalBytes.toLong())
            }

            override fun a(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
            }

            override fun c(task: BaseDownloadTask) {
            }

            override fun c(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
            }

            override fun e(task: BaseDownloadTask?) {
            }

        })

        downloadQueueSet =
            downloadQueueSet.pJ(1)

        val task = com.liulishuo.filedownloader.FileDownloader.ahK().hs(url).hn(cacheDir.absolutePath).pC(1)

        val taskArray = arrayOfNulls<BaseDownloadTask>(1)
        taskArray[0] = task

        downloadQueueSet.a(taskArray).start()
    }

    override fun downloadBatch(
        urls: List<String>,
        headers: Map<String, String?>?,
        outputDir: String,
        force: Boolean,
        callback: IFileDownload.DownloadBatchCallback
    ) {
        val checkDownload = CheckDownload(urls, callback)
        // With zero URLs both counts are 0 and equal urls.size, so onBatchSuccess fires with an
        // empty map.
        if (urls.isEmpty()) {
            checkDownload.dispatchCallback()
            return
        }

        val filePathPairArray = urls.map {
            // The local name is the last path segment with the query dropped, so a/b.png?v=2 gives
            // b.png. URLs that end in the same name share one target file.
            val name = it.split("?")[0].split("/").last()
            return@map Pair(File(outputDir, name), it)
        }.toList()

        filePathPairArray.forEach {
            SproutLog.i("downloadBatch", "${it.first.path} ${it.first.exists()}  ${it.second}")
        }

        // With force, every existing target is deleted and all URLs are fetched again.
        val needDownloads =  if (force) {
            filePathPairArray.forEach {
                if (it.first.exists()) {
                    it.first.delete()
                }
            }
            filePathPairArray

        } else {
            // Without force, each existing file is reported at once, which dispatches a callback
            // per file. Only the missing files are kept for download.
            filePathPairArray.mapNotNull {
                val ret =it.first.exists()
                if (ret) {
                    checkDownload.addDownloaded(it.second, it.first)
                }
                return@mapNotNull if (ret) {
                    null
                } else {
                    it
                }
            }
        }

        // Each success or error from SimpleDownLoader goes into the same CheckDownload that
        // already holds the existing files.
        SimpleDownLoader(needDownloads.map { it.second }, outputDir).download(object: SimpleDownLoader.Callback {
            override fun onSuccess(url: String, file: File) {
                checkDownload.addDownloaded(url, file)
            }

            override fun onError(url: String) {
                checkDownload.addFailed(url)
            }

        })

    }

    /**
     * For each task, the isValid predicate decides whether the file at its target path counts as
     * downloaded or failed. The override a that takes a Throwable logs it and records the URL as
     * failed.
     */
    private fun realDownload(
        list: ArrayList<BaseDownloadTask>,
        download: CheckDownload,
        isValid: (File, String) -> Boolean
    ) {
        FileDownloadQueueSet(object : FileDownloadListener() {
            override fun d(task: BaseDownloadTask) {
                val file = File(task.targetFilePath)

                val fileStr = task.url

                val ret = isValid(file, fileStr)
                if (ret) {
                    download.addDownloaded(fileStr, File(task.targetFilePath))
                } else {
                    download.addFailed(fileStr)
                }
            }

            override fun a(task: BaseDownloadTask, e: Throwable?) {
                SproutLog.e("GameFileDownloadJsBridge", "game file download failed", e)
                download.addFailed(task.url)
            }

            override fun a(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
            }

            override fun b(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
            }

            override fun c(task: BaseDownloadTask) {
            }

            override fun c(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
            }

            override fun e(task: BaseDownloadTask?) {
            }

        }).ahI()
            .pJ(1)
            .Y(list)
            .start()
    }

    /**
     * Collects the per-URL outcomes of one batch. A repeated URL overwrites its map entry instead
     * of adding a new one.
     */
    internal class CheckDownload(
        private val urls: List<String>,
        private val callback: IFileDownload.DownloadBatchCallback
    ) {
        private val downloadedFiles = LinkedHashMap<String, File>()
        private val failedUrls = ArrayList<String>()

        fun getDownloadedFiles(): Map<String, File> {
            return downloadedFiles
        }

        fun getFailedUrls(): List<String> {
            return failedUrls
        }

        /**
         * Runs after every addition, so a batch may report several partial results first. For
         * example, with 3 URLs: 1 downloaded gives partial, 2 downloaded plus 1 failed gives
         * onBatchFailed, and 3 downloaded gives onBatchSuccess.
         */
        fun dispatchCallback() {
            if (downloadedFiles.size == urls.size) {
                callback.onBatchSuccess(downloadedFiles)
            } else if (downloadedFiles.size + failedUrls.size == urls.size) {
                callback.onBatchFailed(failedUrls)
            } else {
                callback.onBatchPartial(downloadedFiles)
            }
        }

        fun addDownloaded(url: String, file: File) {
            downloadedFiles[url] = file
            dispatchCallback()
        }

        fun addFailed(url: String) {
            failedUrls.add(url)
            dispatchCallback()
        }
    }
}
