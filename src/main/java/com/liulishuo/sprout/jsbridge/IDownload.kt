package com.liulishuo.sprout.jsbridge

import com.liulishuo.filedownloader.BaseDownloadTask

interface IDownload {
    /**
     * 下载指定的zip到指定的目录
     *
     * @param url    url
     * @param md5    校验码，可为空
     * @param outputDir 目标目录
     * @param callback DownloadZipCallback
     * @return BaseDownloadTask
     */
    fun downloadZip(
        url: String,
        md5: String?,
        outputDir: String,
        callback: DownloadZipCallback
    ):BaseDownloadTask?

    fun downloadFile(
        uuid: String,
        url: String,
        md5: String?,
        outputDir: String,
        callback: DownloadFileCallback
    ):BaseDownloadTask?


    /**
     * 批量下载文件到指定目录
     * @param urls 要下载的文件 URL 列表
     * @param md5List 每个 URL 对应的校验码
     * @param outputDir 保存目录
     */
    fun downloadBatch(
        urls: List<String>,
        md5List: Map<String, String>?,
        outputDir: String,
        callback: DownloadBatchCallback
    )

    interface DownloadBatchCallback {
        fun onBatchSuccess(succeededUrls: List<String>)
        fun onBatchError(failedUrls: List<String>, e: Throwable?)
        fun onComplete()
    }


    /**
     * zip的下载回调
     */
    interface DownloadZipCallback {
        fun onError(path: String, e: Throwable?)
        fun onComplete()
        fun onProgress(downloadedBytes: Long, totalBytes: Long)
    }

    /**
     * file
     */
    interface DownloadFileCallback {
        fun onFileProgress(soFar: Long, total: Long, uuid: String)
        fun onFileComplete(uuid: String, filePath: String)
        fun onFileError(url: String, uuid: String, cause: Throwable?)
    }

    /**
     * 判断文件是否可用
     *
     * @param url  文件 URL
     * @param md5  安全码
     * @param outputDir 目录
     */
    public fun isFileAvailable(url: String, md5: String?, outputDir: String): Boolean

}
