/*
 * Checks whether a game zip for a project needs fetching and, when asked, downloads it into a
 * per-URL cache folder, verifies its MD5 and unzips it into the project's folder under outputDir,
 * reporting each step through the callbacks. Both public methods resolve the same three paths: the
 * project folder outputDir/name, a mark entry inside it named by the MD5 of the URL, and a cache
 * folder under context.cacheDir with that same MD5 name. The mark entry is created only after a
 * successful unzip, so once it exists checkIfNeedDownload answers false and downloadZip reports
 * completion at once. Without it, a manifest found in patch storage or assets makes both methods
 * depend on whether the cache folder holds any files.
 */
package com.liulishuo.sprout.jsbridge

import android.content.Context
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloadQueueSet
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.utils.AssetsUtil
import com.liulishuo.sprout.utils.Md5FileNameGenerator
import com.liulishuo.sprout.utils.Md5Util
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ZipHelper
import java.io.File
import java.io.IOException

class ZipDownloader(val context: Context) : IZipDownload {

    private val cacheDir = context.cacheDir

    /**
     * True only when child's canonical path lies strictly below base; equal paths, or an
     * IOException while resolving, give false. E.g. base /data/out with name ../x resolves to
     * /data/x, which lacks the prefix /data/out/, so false; an empty name resolves to /data/out
     * itself, also false.
     */
    private fun isInsideDir(base: File, child: File): Boolean = try {
        val basePath = base.canonicalPath
        val childPath = child.canonicalPath
        // The trailing separator keeps a sibling such as /data/outer from matching a base of
        // /data/out.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        childPath != basePath && childPath.startsWith(prefix)
    } catch (e: IOException) {
        false
    }

    /**
     * Looks for filesDir/game/patch/<project>/project.manifest.
     */
    private fun hasPatchManifest(project: String): Boolean =
            File(context.filesDir, "${"game/patch"}/$project/${"project.manifest"}").exists()

    /**
     * The star-gate project keeps its manifest in the asset folder star-gate itself; every other
     * project is looked up in star-gate/<project>.
     */
    private fun hasAssetManifest(project: String): Boolean = if (project == "star-gate")
        AssetsUtil.assetExists(context, "star-gate", "project.manifest")
    else
        AssetsUtil.assetExists(context, "star-gate/$project", "project.manifest")

    /**
     * Answers true when a download is needed. With no mark entry the answer is true if neither
     * manifest exists, otherwise true only when the cache folder is non-empty; with a mark entry
     * it is false. Invalid parameters go to onError instead, and then no result is sent.
     */
    override fun checkIfNeedDownload(name: String, md5: String, url: String, outputDir: String, callback: IZipDownload.CheckIfNeedDownloadCallback) {
        //如果 markfile 存在则不需要下载
        val patchOutputDir = File(outputDir, "/$name")
        // Rejects names that climb out of outputDir or resolve to it, before any folder is
        // created.
        if (!isInsideDir(File(outputDir, ""), patchOutputDir)) {
            callback.onError(url, IZipDownload.InvalidParamsException())
            return
        }
        if (!patchOutputDir.exists()) {
            patchOutputDir.mkdirs()
        }

        val markFile = File(patchOutputDir, Md5FileNameGenerator.md5(url))

        // Uses the same MD5-of-URL name as the mark entry, so each URL gets its own cache folder,
        // shared with downloadZip.
        val downloadCacheDir = File(cacheDir.absolutePath, "${Md5FileNameGenerator.md5(url)}")

        if(!downloadCacheDir.exists()) {
            downloadCacheDir.mkdirs()
        }

        if (name.isEmpty() || md5.isEmpty() || url.isEmpty()) {
            callback.onError(url, IZipDownload.InvalidParamsException())
            return
        }

        if (!markFile.exists()) {
            if (hasPatchManifest(name)) {
                // When a manifest exists, a non-empty cache folder is the only case that still
                // asks for a download.
                if (downloadCacheDir.list()!!.isNotEmpty()) {
                    callback.onResult(true)
                } else
                    callback.onResult(false)
            } else if (hasAssetManifest(name)) {
                if (downloadCacheDir.list()!!.isNotEmpty()) {
                    callback.onResult(true)
                } else
                    callback.onResult(false)
            } else
                callback.onResult(true)
        } else {
            callback.onResult(false)
        }
    }

    /**
     * Makes the same decision as checkIfNeedDownload but acts on it: starts the download wherever
     * that method would answer true, reports onComplete when the mark entry exists, and raises
     * AlreadyExistPatchProjectException or AlreadyExistBundleProjectException when a manifest
     * exists and the cache folder is empty.
     */
    override fun downloadZip(name: String, md5: String, url: String, outputDir: String, callback: IZipDownload.DownloadZipCallback) {

        //如果 markfile 存在则不需要下载
        val patchOutputDir = File(outputDir, "/$name")
        if (!isInsideDir(File(outputDir, ""), patchOutputDir)) {
            callback.onError(url, IZipDownload.InvalidParamsException())
            return
        }
        if (!patchOutputDir.exists()) {
            patchOutputDir.mkdirs()
        }
        val markFile = File(patchOutputDir, Md5FileNameGenerator.md5(url))
        SproutLog.i("GameZipDownloadJsBridge", "downloadZip ${markFile.absolutePath}  ${markFile.exists()}")


        val downloadCacheDir = File(cacheDir.absolutePath, "${Md5FileNameGenerator.md5(url)}")
        if(!downloadCacheDir.exists()) {
            downloadCacheDir.mkdirs()
        }


        if (name.isEmpty() || md5.isEmpty() || url.isEmpty()) {
            callback.onError(url, IZipDownload.InvalidParamsException())
            return
        }


        // Listener for the single queued task; only progress, completed and error forward to the
        // callback.
        val queueTask = object : FileDownloadListener() {
            override fun a(task: BaseDownloadTask?, soFar: Int, total: Int) {
            }

            override fun c(task: BaseDownloadTask) {
            }

            override fun progress(task: BaseDownloadTask?, soFar: Int, total: Int) {
                // Sizes arrive as Int and are widened to Long for the callback.
                callback.onProgress(soFar.toLong(), total.toLong())
            }

            override fun c(task: BaseDownloadTask?, soFar: Int, total: Int) {
            }

            override fun completed(task: BaseDownloadTask?) {

                val downloadFilePath = OkDownloadPatch().getDownloadFilePath(task)
                val downloadFile = File(downloadFilePath)
                // A null hash never equals the non-empty expected md5, so it takes the mismatch
                // branch.
                val downloadActualMd5 = Md5Util.fileMd5(downloadFile)

                if (downloadActualMd5 == md5) {
                    try {
                        // Holds the last reported percent so repeats are dropped: reports of 5, 5,
                        // 6 reach the callback as 5 then 6. Because it starts at 0, a report of 0
                        // is never forwarded.
                        var lastProgress = 0
                        // Sends 0 of 0 before unzipping; onStart then switches to 0 of 100.
                        callback.onUnzipProgress(0, 0)
                        ZipHelper.unzip(
                            downloadFilePath,
                            patchOutputDir.absolutePath,
                            object : ZipHelper.ProgressListener {
                                override fun onStart() {
                                    callback.onUnzipProgress(0, 100)
                                    SproutLog.d(
                                        "GameZipDownloadJsBridge",
                                        "unZipFile onStart"
                                    )
                                }

                                override fun onProgress(progress: Int) {
                                    if (lastProgress != progress) {
                                        SproutLog.d(
                                            "GameZipDownloadJsBridge",
                                            "unZipFile onProgress $progress"
                                        )
                                        lastProgress = progress
                                        callback.onUnzipProgress(progress, 100)
                                    }
                                }

                                override fun onError(e: Exception?) {
                                    SproutLog.d("GameZipDownloadJsBridge", "unZipFile onError ${e ?: ""}")
                                    // Failures reported by the helper and exceptions thrown by the
                                    // unzip call both map to UnzipFailedException.
                                    callback.onError(url, IZipDownload.UnzipFailedException())
                                }

                                override fun onCompleted() {
                                    SproutLog.d("GameZipDownloadJsBridge", "download and unZipFile success")
                                    // The mark entry is made, as a directory, only here after a
                                    // full unzip, so an interrupted extraction leaves no mark and
                                    // the next check asks again.
                                    markFile.mkdirs()
                                    callback.onComplete()
                                }

                            })
                    } catch (e: Exception) {
                        callback.onError(url, IZipDownload.UnzipFailedException())
                    }
                } else {
                    // Records the expected and actual hash and the file size; actualMd5 falls back
                    // to unknown when hashing returned null.
                    UmsHelper.trackAction("downloadZipMd5MisMatch", mapOf("name" to name, "url" to url, "md5" to md5, "actualMd5" to (downloadActualMd5 ?: "unknown"), "actualSize" to downloadFile.length().toString()))
                    SproutLog.d("GameZipDownloadJsBridge", "md5 no match url =${url} expected md5 = $md5 actual md5 = ${downloadActualMd5} size = ${downloadFile.length()}")
                    // Removes the rejected download before reporting VerifyGameException.
                    downloadFile.delete()
                    callback.onError(url, IZipDownload.VerifyGameException())
                }

            }

            override fun error(task: BaseDownloadTask?, e: Throwable?) {
                // The library's throwable is passed on unchanged, unlike the wrapped exceptions
                // used elsewhere.
                callback.onError(url, e)
            }

            override fun e(task: BaseDownloadTask?) {
            }
        }

        // Local helper shared by the three download branches below.
        fun startDownload() {

            //清理老的数据
            patchOutputDir.deleteRecursively()

            val queueSet = FileDownloadQueueSet(queueTask)
            // 0 of 0 signals that a download has started before real sizes arrive.
            callback.onProgress(0, 0)
            queueSet.pJ(1)
                    .a(FileDownloader.getImpl().create(url).setPath(downloadCacheDir.absolutePath, true).pC(1))
                    .start()
        }


        if (!markFile.exists()) {

            if (hasPatchManifest(name)) {
                if (downloadCacheDir.list()!!.isNotEmpty()) {
                    startDownload()
                } else {
                    callback.onError(url, IZipDownload.AlreadyExistPatchProjectException())
                }
            } else if (hasAssetManifest(name)) {
                if (downloadCacheDir.list()!!.isNotEmpty()) {
                    startDownload()
                } else {
                    callback.onError(url, IZipDownload.AlreadyExistBundleProjectException())
                }
            } else
                startDownload()
        } else {
            // An existing mark entry counts as finished work, so nothing is downloaded or
            // unzipped.
            callback.onComplete()
        }


    }

}
