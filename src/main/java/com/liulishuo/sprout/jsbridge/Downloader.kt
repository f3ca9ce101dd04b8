/*
 * Downloads remote assets through a FileDownloader queue and records finished work as a marker
 * directory in outputDir, named from the MD5 of the url joined with the expected md5. A zip
 * download is checked against that md5, unpacked into outputDir and only then marked. A single
 * file is checked and marked in place. A batch counts settled tasks and picks one of three
 * callbacks. Results reach the caller only through the supplied callback, from the listener each
 * path builds, except when a marker already exists and completion is reported at once.
 */
package com.liulishuo.sprout.jsbridge

import android.content.Context
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloadQueueSet
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.sprout.utils.Md5FileNameGenerator
import com.liulishuo.sprout.utils.Md5Util
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ZipHelper
import com.liulishuo.sprout.utils.readVerifyTable
import com.liulishuo.sprout.utils.buildVerifyFilePath
import java.io.File

class Downloader(val context: Context) : IDownload {

    /**
     * Zip tasks are given this cache directory's path, while single-file and batch tasks are given
     * outputDir instead.
     */
    private val cacheDir = context.cacheDir

    /**
     * Only the marker decides here; unlike downloadZip, the verify table is not read, so unpacked
     * files missing from outputDir do not change the answer.
     */
    override fun isFileAvailable(url: String, md5: String?, outputDir: String): Boolean {
        // A null md5 is treated as an empty string, so a null md5 and an empty one produce the
        // same marker name for a url.
        val markFile = File(outputDir, Md5FileNameGenerator.md5(url + (md5 ?: "")))

        return markFile.exists()
    }

    override fun downloadZip(
        url: String,
        md5: String?,
        outputDir: String,
        callback: IDownload.DownloadZipCallback
    ): BaseDownloadTask? {
        // The mark file only exists after an earlier download of the same url and md5 succeeded
        val markFile = File(outputDir, Md5FileNameGenerator.md5(url + (md5 ?: "")))

        // Checks whether outputDir still holds a complete unpack: the marker must exist, and if a
        // verify table can be read, every listed entry that is not a directory must exist with
        // exactly the recorded size. Example: a table listing img/a.png at 2048 bytes fails if
        // that file is missing or is 2047 bytes, forcing a fresh download. A missing table counts
        // as verified.
        fun isVerified(): Boolean {
            SproutLog.d(TAG, "downloadZip: outputDir $outputDir $url $md5")
            if (!markFile.exists()) {
                SproutLog.d(TAG, "$url markFile not exist")
                return false
            }
            SproutLog.d(TAG, "$url markFile exist")

            val verifyFileInfo = buildVerifyFilePath(url, outputDir)
            val verifyFileList = readVerifyTable(verifyFileInfo)
            if (verifyFileList == null) {
                SproutLog.d(TAG, "$url verifyFile not exist")
                return true
            }
            SproutLog.d(TAG, "$url verifyFile exist")

            for (f in verifyFileList) {
                val file = File(outputDir, f.name)

                if (!file.isDirectory && (!file.exists() || file.length() != f.size)) {
                    SproutLog.d(
                        TAG,
                        "$url verifyFile $file exist = ${file.exists()} size = ${file.length()}"
                    )
                    return false
                }
            }
            SproutLog.d(TAG, "$url verifyFile pass")

            return true
        }

        // Any failed check fetches and unpacks the whole archive again, even if only one listed
        // file is off.
        if (!isVerified()) {
            val downloadQueueSet = FileDownloadQueueSet(object : FileDownloadListener() {
                override fun error(task: BaseDownloadTask?, e: Throwable?) {
                    callback.onError(url, e)
                }

                override fun b(task: BaseDownloadTask?, soFar: Int, total: Int) {
                    callback.onProgress(soFar.toLong(), total.toLong())
                }

                override fun c(task: BaseDownloadTask) {}

                override fun c(task: BaseDownloadTask?, soFar: Int, total: Int) {
                }

                override fun a(task: BaseDownloadTask?, soFar: Int, total: Int) {
                }

                override fun e(task: BaseDownloadTask?) {
                }

                // When an md5 was given, the downloaded archive is hashed and compared first; on
                // mismatch it is deleted and reported as an error, so a corrupt archive is never
                // unpacked. A null or empty md5 skips the check.
                override fun d(task: BaseDownloadTask?) {
                    val filePath = OkDownloadPatch().getDownloadFilePath(task)
                    if (!md5.isNullOrEmpty() && Md5Util.fileMd5(File(filePath)) != md5) {
                        File(filePath).delete()

                        SproutLog.d(
                            TAG, "md5 no match url =$url"
                        )
                        callback.onError(url, IllegalStateException("md5 no match"))
                        return
                    }

                    // The verify-table path passed here is the same one isVerified reads on later
                    // calls.
                    val unzipSuccess =
                        ZipHelper.unzip(filePath, outputDir, buildVerifyFilePath(url, outputDir))
                    // The marker directory is created only after a successful unpack, so any
                    // failure leaves no marker and the next call downloads again. On unzip failure
                    // the archive file is not deleted.
                    if (unzipSuccess) {
                        File(filePath).delete()
                        markFile.mkdirs()

                        callback.onComplete()
                    } else {
                        callback.onError(url, IllegalStateException("unZipFolder failed"))
                        SproutLog.d(TAG, "unZipFolder failed")
                    }
                }
            })

            val task = FileDownloader.getImpl()
                .create(url)
                .hn(cacheDir.absolutePath)
                .pC(1)

            downloadQueueSet
                .pJ(1)
                .a(task)
                .start()

            return task
        }

        // Nothing is queued when verification passes, so the callback fires synchronously, before
        // the caller receives null.
        callback.onComplete()
        return null
    }

    /**
     * Downloads one file without unpacking; the uuid is passed back in every callback so the
     * caller can match results to requests.
     */
    override fun downloadFile(
        uuid: String,
        url: String,
        md5: String?,
        outputDir: String,
        callback: IDownload.DownloadFileCallback
    ): BaseDownloadTask? {
        val markFile = File(outputDir, Md5FileNameGenerator.md5(url + (md5 ?: "")))

        SproutLog.d(
            FILE_TAG,
            "downloadFile: outputDir $outputDir, url = $url, md5 = $md5"
        )

        if (!markFile.exists()) {
            val downloadQueueSet = FileDownloadQueueSet(object : FileDownloadListener() {
                override fun error(task: BaseDownloadTask?, e: Throwable?) {
                    callback.onFileError(url, uuid, e)
                }

                override fun b(task: BaseDownloadTask?, soFar: Int, total: Int) {
                    callback.onFileProgress(soFar.toLong(), total.toLong(), uuid)
                }

                override fun c(task: BaseDownloadTask) {}

                override fun c(task: BaseDownloadTask?, soFar: Int, total: Int) {
                }

                override fun a(task: BaseDownloadTask?, soFar: Int, total: Int) {
                }

                override fun e(task: BaseDownloadTask?) {
                }

                // On md5 mismatch the file is removed and no marker is written. Otherwise the
                // marker is created first, and completion is reported only when a file path was
                // obtained.
                override fun d(task: BaseDownloadTask?) {
                    val filePath = OkDownloadPatch().getDownloadFilePath(task)

                    if (!md5.isNullOrEmpty() && Md5Util.fileMd5(File(filePath)) != md5) {
                        File(filePath).delete()

                        SproutLog.d(
                            FILE_TAG, "md5 no match url =$url"
                        )
                        callback.onFileError(url, uuid, IllegalStateException("md5 no match"))
                        return
                    }

                    SproutLog.d(
                        FILE_TAG,
                        "file download complete, filePath = $filePath"
                    )
                    markFile.mkdirs()

                    filePath?.let {
                        callback.onFileComplete(uuid, it)
                    }
                }
            })

            val task = FileDownloader.getImpl()
                .create(url)
                .hn(outputDir)
                .pC(1)

            downloadQueueSet
                .pJ(1)
                .a(task)
                .start()

            return task
        } else {
            // The path is rebuilt from the url's last segment, e.g. a url ending in a/b/clip.mp3
            // gives "$outputDir/clip.mp3".
            val filePath = "$outputDir/${url.split("/").last()}"
            SproutLog.d(
                FILE_TAG,
                "downloadFile: file has exist, path = $filePath"
            )
            callback.onFileComplete(uuid, filePath)
        }

        return null
    }

    /**
     * Every url is queued with no marker check, and results are decided by counting how many tasks
     * have settled.
     */
    override fun downloadBatch(
        urls: List<String>,
        md5List: Map<String, String>?,
        outputDir: String,
        callback: IDownload.DownloadBatchCallback
    ) {
        // These two lists are the only state that decides which batch callback fires.
        val successUrls = ArrayList<String>()
        val errorUrls = ArrayList<String>()

        val downloadQueueSet = FileDownloadQueueSet(object : FileDownloadListener() {
            override fun error(task: BaseDownloadTask, e: Throwable?) {
                errorUrls.add(task.url)

                // A failure reports only when it settles the last outstanding url, passing that
                // failure's Throwable together with all errors so far.
                if (successUrls.size + errorUrls.size == urls.size) {
                    callback.onBatchError(errorUrls, e)
                }
            }

            override fun a(task: BaseDownloadTask?, soFar: Int, total: Int) {
            }

            override fun b(task: BaseDownloadTask?, soFar: Int, total: Int) {
            }

            override fun c(task: BaseDownloadTask) {}

            override fun c(task: BaseDownloadTask?, soFar: Int, total: Int) {
            }

            override fun e(task: BaseDownloadTask?) {
            }

            override fun d(task: BaseDownloadTask) {
                // The md5 check runs only when a non-empty map was supplied; each file is compared
                // against the map entry for its own url.
                if (md5List != null && md5List.isNotEmpty() && Md5Util.fileMd5(File(task.targetFilePath)) != md5List[task.url]) {
                    SproutLog.d(
                        TAG, "md5 no match url =${task.url}"
                    )
                    errorUrls.add(task.url)

                    if (successUrls.size + errorUrls.size == urls.size) {
                        callback.onBatchError(errorUrls, null)
                    }
                    return
                }
                successUrls.add(task.url)

                // Each success triggers one of three outcomes. Example with three urls: u1
                // succeeds and onBatchSuccess([u1]) fires; u2 fails and is only recorded; u3
                // succeeds and 2 + 1 = 3, so onBatchError([u2], null) fires instead of onComplete,
                // which needs all three to succeed.
                if (successUrls.size == urls.size) {
                    callback.onComplete()
                } else if (successUrls.size + errorUrls.size == urls.size) {
                    callback.onBatchError(errorUrls, null)
                } else {
                    callback.onBatchSuccess(successUrls)
                }
            }
        })

        val tasks = ArrayList<BaseDownloadTask>()
        // Each url gets its own task, and setPath receives the same outputDir with its flag set to
        // true.
        urls.forEach { url ->
            val task =
                FileDownloader.getImpl().create(url).setPath(outputDir, true).pC(1)
            tasks.add(task)
        }

        downloadQueueSet.ahI()
            .pJ(1)
            .Y(tasks)
            .start()
    }

    /**
     * TAG is used for zip and batch logging, FILE_TAG for single-file downloads.
     */
    companion object {
        private val TAG = "downloadCourseAsset"
        private val FILE_TAG = "downloadFile"
    }
}
