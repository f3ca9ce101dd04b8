/*
 * Starts course-asset downloads from a JS bridge call and relays the downloader's events back to
 * the caller as progress, success or failure on a Callback. A non-null zipUrl selects a single zip
 * download with its checksum. Otherwise a list of urls selects a batch download, with per-url
 * checksums when they line up. The callback of the last started download is kept, so a second call
 * is turned away while that one is still unfinished. Both paths build failure payloads through
 * buildErrorResponse.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.Error
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.lingococos2dx.jsbridge.Validatable
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.utils.SproutLog

class DownloadJsBridge(private val outputDir: () -> String,
                       private val downloader: IDownload) : BaseSproutJsBridge() {

    /**
     * Set only after a download has been handed to the downloader, so a call that throws leaves
     * the previous callback in place.
     */
    private var activeCallback: Callback? = null

    @JsMethod("downloadCourseAsset")
    fun downloadCourseAsset(param: DownloadCourseAssetParam, callback: Callback) {
        SproutLog.d(
                "downloadCourseAsset", "download start zip url = ${param.zipUrl}")

        // A previous download that has not finished yet blocks a new one
        if (activeCallback?.isFinished() == false) {
            // A null activeCallback, or one reporting finished, lets the call through; this
            // rejection uses code 1000 and never touches activeCallback.
            callback.fail(Error.create(1000, "正在执行中，不可重复调用", null))
            return
        }

        // zipUrl wins over urls when both are present, so urls and urlsCheckSum are ignored in
        // that case.
        if (param.zipUrl != null) {
            downloader.downloadZip(
                    param.zipUrl, param.zipCheckSum, outputDir(),
                    object : IDownload.DownloadZipCallback {
                        override fun onComplete() {
                            callback.success()
                            SproutLog.d("downloadCourseAsset", "download success zip url = ${param.zipUrl}")
                        }

                        override fun onProgress(downloadedBytes: Long, totalBytes: Long) {
                            callback.progress(JsonObject().apply {
                                add("fileSize", JsonObject().apply {
                                    addProperty("downloadedBytes", downloadedBytes)
                                    // The same total is written under both keys, so readers of
                                    // either name get the value.
                                    addProperty("totoalBytes", totalBytes)
                                    addProperty("totalBytes", totalBytes)
                                })
                            })
                        }

                        override fun onError(failedUrl: String, e: Throwable?) {
                            callback.failWithData(buildErrorResponse(listOf(failedUrl), e))
                        }
                    }
            )
        } else if (param.urls != null) {
            val urlAndMd5Map = mutableMapOf<String, String>()

            // Checksums pair with urls by index only when both lists are non-empty and equal in
            // length. For example, urls [a, b] with checksums [x] leave the map empty, and the
            // batch still runs without checksums.
            if (param.urls?.isNotEmpty() == true
                    && param.urlsCheckSum?.isNotEmpty() == true
                    && param.urls?.size == param.urlsCheckSum?.size) {
                for (index in 0 until param.urls!!.size) {
                    urlAndMd5Map[param.urls!![index]] = param.urlsCheckSum!![index]
                }
            }

            downloader.downloadBatch(param.urls, urlAndMd5Map, outputDir(), object : IDownload.DownloadBatchCallback {
                override fun onComplete() {
                    callback.success()
                    SproutLog.d("downloadCourseAsset", "download success batch")
                }

                override fun onBatchSuccess(completedUrls: List<String>) {
                    callback.progress(JsonObject().apply {
                        add("succeededUrls", JsonArray().apply {
                            completedUrls.forEach { add(it) }
                        })
                    })
                }

                override fun onBatchError(failedUrls: List<String>, e: Throwable?) {
                    callback.failWithData(buildErrorResponse(failedUrls, e))
                }

            })
        } else {
            // Reached only when both zipUrl and urls are null; the exception propagates to the
            // bridge instead of going through the callback.
            throw IllegalStateException("downloadCourseAsset param is not valid")
        }

        // Stored after the downloader call returns, so completion events fired during that call
        // still reach callback directly.
        activeCallback = callback
    }

    private fun buildErrorResponse(list: List<String>, e: Throwable?): JsonElement {
        return JsonObject().apply {
            addProperty("errorCode", 1101)
            // The string template renders a null e as "null" in the message.
            addProperty("errorMessage", "文件下载失败$e")
            // The argument is only the starting capacity; every url in the list is added.
            val jsonArray = JsonArray(1)
            list.forEach {
                jsonArray.add(it)
                SproutLog.d("downloadCourseAsset", "download error url = $it")
            }
            add("failedUrls", jsonArray)
            SproutLog.e("downloadCourseAsset", "download error", e)
        }
    }

    data class DownloadCourseAssetParam(val resourceGroupId: String? = null,
                                        val zipUrl: String? = null,
                                        val zipCheckSum: String? = null,
                                        val urls: List<String>? = null,
                                        val urlsCheckSum: List<String>? = null) : Validatable, SPKeepable {
        /**
         * An empty urls list with a null zipUrl counts as invalid here.
         */
        override fun isValidate(): Boolean {
            return zipUrl != null || urls?.isNotEmpty() == true
        }
    }
}
