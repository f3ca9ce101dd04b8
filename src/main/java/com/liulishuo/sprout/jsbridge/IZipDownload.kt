/*
 * Contract for checking whether a named zip with a given md5 needs fetching, and for downloading
 * and unzipping it into an output directory. Separate callbacks cover the check and the download
 * phases.
 */
package com.liulishuo.sprout.jsbridge

interface IZipDownload {
    /**
     * Open base of the five failure subtypes below, so a single catch can handle all of them.
     */
    open class ZipDownloadException(cause: Throwable? = null):Exception(cause)
    class InvalidParamsException(cause: Throwable? = null) : ZipDownloadException(cause)
    class VerifyGameException(cause: Throwable? = null) : ZipDownloadException(cause)
    class UnzipFailedException(cause: Throwable?= null) : ZipDownloadException(cause)
    class AlreadyExistPatchProjectException(cause: Throwable? = null) : ZipDownloadException(cause)
    class AlreadyExistBundleProjectException(cause: Throwable? = null) : ZipDownloadException(cause)

    interface CheckIfNeedDownloadCallback {
        fun onResult(result: Boolean)
        /**
         * Errors come with the url that was requested and a nullable cause.
         */
        fun onError(url: String, error: Throwable?)
    }

    interface DownloadZipCallback {
        fun onProgress(downloadedBytes: Long, totalBytes: Long)
        /**
         * Unzip progress is counted in Int, while onProgress uses Long byte counts.
         */
        fun onUnzipProgress(downloadedBytes: Int, totalBytes: Int)
        fun onComplete()
        fun onError(url: String, error: Throwable?)
    }

    fun checkIfNeedDownload(
        name: String,
        md5: String,
        url: String,
        outputDir: String,
        callback: CheckIfNeedDownloadCallback
    )

    fun downloadZip(
        name: String,
        md5: String,
        url: String,
        outputDir: String,
        callback: DownloadZipCallback
    )
}
