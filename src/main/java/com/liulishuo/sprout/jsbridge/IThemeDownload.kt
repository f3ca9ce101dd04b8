/*
 * Contract for downloading a theme into a type directory, with byte progress, failure or
 * completion sent to one callback.
 */
package com.liulishuo.sprout.jsbridge

interface IThemeDownload {
    interface DownloadZipCallback {
        fun onProgress(downloadedBytes: Long, totalBytes: Long)
        fun onError(error: Throwable?)
        fun onComplete()
    }

    fun downloadTheme(typeDir: String, name: String?, url: String, callback: DownloadZipCallback)
}
