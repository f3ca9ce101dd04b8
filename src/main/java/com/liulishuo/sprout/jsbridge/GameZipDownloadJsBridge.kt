/*
 * Both page methods hand the downloader the same (name, md5, url, output dir), reading outputDir
 * fresh on each call. Their failures go through errorOf, so the page sees one code range for the
 * check and for the download. Progress events from downloadGameZip carry a "stage" field that
 * tells the download and unzip phases apart.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.Error
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.lingococos2dx.jsbridge.Validatable
import com.liulishuo.sprout.SPKeepable

/**
 * The web game's patch and bundle packages: asks whether a named zip must be fetched, and fetches
 * and unpacks it into [outputDir] (the patch directory) with download and unzip progress.
 */
class GameZipDownloadJsBridge(
    private val outputDir: () -> String,
    private val downloader: IZipDownload
) : BaseSproutJsBridge() {

    @JsMethod("checkGameZip")
    fun checkGameZip(param: GameZipParam, callback: Callback) {
        // ZipDownloader reads the four strings as (name, md5, url, output dir).
        downloader.checkIfNeedDownload(param.name!!, param.md5!!, param.url!!, outputDir(),
            object : IZipDownload.CheckIfNeedDownloadCallback {
                override fun onResult(result: Boolean) {
                    // The answer is a JSON object with a needDownload flag, sent as success.
                    callback.success(JsonObject().apply { addProperty("needDownload", result) })
                }

                override fun onError(url: String, error: Throwable?) {
                    callback.fail(errorOf(url, error))
                }
            })
    }

    @JsMethod("downloadGameZip")
    fun downloadGameZip(param: GameZipParam, callback: Callback) {
        // This is the same argument order as the check, so one GameZipParam serves both calls.
        downloader.downloadZip(param.name!!, param.md5!!, param.url!!, outputDir(),
            object : IZipDownload.DownloadZipCallback {
                override fun onProgress(downloadedBytes: Long, totalBytes: Long) {
                    callback.progress(JsonObject().apply {
                        addProperty("stage", "download")
                        addProperty("downloadedBytes", downloadedBytes)
                        addProperty("totalBytes", totalBytes)
                    })
                }

                // The unzip counts arrive as Int but reuse the download field names, so the page
                // must branch on "stage".
                override fun onUnzipProgress(downloadedBytes: Int, totalBytes: Int) {
                    callback.progress(JsonObject().apply {
                        addProperty("stage", "unzip")
                        addProperty("downloadedBytes", downloadedBytes)
                        addProperty("totalBytes", totalBytes)
                    })
                }

                // Success carries no data; the unpacked files are already under outputDir.
                override fun onComplete() {
                    callback.success()
                }

                override fun onError(url: String, error: Throwable?) {
                    callback.fail(errorOf(url, error))
                }
            })
    }

    /** The code tells the page which check failed: 1 bad params, 2 verify, 3 unzip, 4/5 exists. */
    private fun errorOf(message: String, error: Throwable?): Error {
        // For example, an UnzipFailedException gives 3, so the page receives 1203. Any other
        // throwable, or a null one, gives 0, so the page receives 1200.
        val code = when (error) {
            is IZipDownload.InvalidParamsException -> 1
            is IZipDownload.VerifyGameException -> 2
            is IZipDownload.UnzipFailedException -> 3
            is IZipDownload.AlreadyExistPatchProjectException -> 4
            is IZipDownload.AlreadyExistBundleProjectException -> 5
            else -> 0
        }
        // The message is the url plus the throwable's text, so a null error reads "<url> null".
        // The data is the exception's simple class name, or null.
        return Error.create(ZIP_ERROR_BASE + code, "$message $error", error?.javaClass?.simpleName)
    }

    /** [name] the game project, [md5] of the zip, [url] where it is. */
    data class GameZipParam(
        val name: String? = null,
        val md5: String? = null,
        val url: String? = null
    ) : Validatable, SPKeepable {
        /**
         * All three fields must be non-empty for the param to pass.
         */
        override fun isValidate(): Boolean =
            !name.isNullOrEmpty() && !md5.isNullOrEmpty() && !url.isNullOrEmpty()
    }

    private companion object {
        /**
         * Zip errors span 1200–1205, apart from the file bridge's 1101 and the network code 1301.
         */
        const val ZIP_ERROR_BASE = 1200
    }
}
