package com.liulishuo.sprout.jsbridge

import com.liulishuo.filedownloader.BaseDownloadTask

interface IDownload {
    /**
     * 下载指定的zip到指定的目录
     *
     * @param url    url
     * @param dir    目标目录
     * @param name   文件名称，包括扩展名
     * @param callback DownloadZipCallback
     * @return BaseDownloadTask
     */
    fun downloadZip(
        url: String,
        dir: String?,
        name: String,
        callback: DownloadZipCallback
    ):BaseDownloadTask?

    fun downloadFile(
        url: String,
        dir: String,
        name: String?,
        md5: String,
        callback: DownloadFileCallback
    ):BaseDownloadTask?


    /**
     * 批量下载文件到指定目录
     * @param urls 要下载的文件 URL 列表
     * @param headers 请求头参数
     * @param dir 保存目录
     */
    fun downloadBatch(
        urls: List<String>,
        headers: Map<String, String>?,
        dir: String,
        callback: DownloadBatchCallback
    )

    interface DownloadBatchCallback {
        fun onBatchSuccess(filePaths: List<String>)
        fun onBatchError(path: List<String>, e: Throwable?)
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
        fun onFileProgress(soFar: Long, total: Long, path: String)
        fun onFileComplete(path: String, filePath: String)
        fun onFileError(path: String, absolutePath: String, cause: Throwable?)
    }

    /**
     * 判断文件是否可用
     *
     * @param dir  目录
     * @param name 文件名
     * @param md5  安全码
     */
    public fun isFileAvailable(dir: String, name: String?, md5: String): Boolean

}
