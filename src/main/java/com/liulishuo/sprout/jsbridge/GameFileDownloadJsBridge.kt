package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.Error
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.lingococos2dx.jsbridge.Validatable
import com.liulishuo.sprout.SPKeepable
import java.io.File

/**
 * The web game's file downloads into its user-data directory ([outputDir]): one file (optionally
 * a zip to unpack) with progress, or a batch of files answered with the local path of each.
 */
class GameFileDownloadJsBridge(
    private val outputDir: () -> String,
    private val downloader: IFileDownload
) : BaseSproutJsBridge() {

    @JsMethod("downloadGameFile")
    fun downloadGameFile(param: GameFileParam, callback: Callback) {
        // FileDownloader reads the arguments as (url, md5, output dir, force, callback).
        downloader.downloadZip(param.url!!, param.md5, outputDir(), param.force, object : IFileDownload.DownloadZipCallback {
            override fun onError(path: String, e: Throwable?) {
                callback.fail(Error.create(DOWNLOAD_FAILED, "download failed: $e", path))
            }

            override fun onComplete() {
                callback.success()
            }

            override fun onProgress(downloadedBytes: Long, totalBytes: Long) {
                callback.progress(JsonObject().apply {
                    addProperty("downloadedBytes", downloadedBytes)
                    addProperty("totalBytes", totalBytes)
                })
            }
        })
    }

    @JsMethod("downloadGameFiles")
    fun downloadGameFiles(param: GameFilesParam, callback: Callback) {
        downloader.downloadBatch(param.urls!!, param.headers, outputDir(), param.force, object : IFileDownload.DownloadBatchCallback {
            override fun onBatchSuccess(files: Map<String, File>) {
                callback.success(filesJson(files))
            }

            override fun onBatchPartial(files: Map<String, File>) {
                callback.progress(filesJson(files))
            }

            override fun onBatchFailed(failedUrls: List<String>) {
                callback.failWithData(JsonObject().apply {
                    addProperty("errorCode", DOWNLOAD_FAILED)
                    addProperty("errorMessage", "download failed")
                    add("failedUrls", JsonArray().apply { failedUrls.forEach { add(it) } })
                })
            }
        })
    }

    private fun filesJson(files: Map<String, File>) = JsonObject().apply {
        add("files", JsonObject().apply {
            files.forEach { (url, file) -> addProperty(url, file.absolutePath) }
        })
    }

    /** One file: [url], an optional [md5] to verify, [force] to download again when present. */
    data class GameFileParam(
        val url: String? = null,
        val md5: String? = null,
        val force: Boolean = false
    ) : Validatable, SPKeepable {
        override fun isValidate(): Boolean = !url.isNullOrEmpty()
    }

    /** Several files, fetched with the request [headers]. */
    data class GameFilesParam(
        val urls: List<String>? = null,
        val headers: Map<String, String?>? = null,
        val force: Boolean = false
    ) : Validatable, SPKeepable {
        override fun isValidate(): Boolean = urls?.isNotEmpty() == true
    }

    private companion object {
        const val DOWNLOAD_FAILED = 1101
    }
}
