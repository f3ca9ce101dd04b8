package com.liulishuo.sprout.jsbridge

import java.io.File

interface IFileDownload {
    /**
     * 下载指定的zip到指定的目录
     *
     * @param url            url
     * @param md5            校验码，可为空
     * @param outputDir      输出目录
     * @param force          是否强制重新下载
     * @param callback       Download callback
     */
    fun downloadZip(
        url: String,
        md5: String?,
        outputDir: String,
        force: Boolean,
        callback: DownloadZipCallback
    )

    /**
     * 批量下载文件到指定目录
     * @param urls 要下载的文件 URL 列表
     * @param headers 请求头参数
     * @param outputDir 保存目录
     */
    fun downloadBatch(
        urls:List<String>,
        headers:Map<String,String?>?,
        outputDir: String,
        force: Boolean,
        callback: DownloadBatchCallback
    )




    /**
     * zip的下载回调
     */
    interface DownloadZipCallback {
        fun onError(path: String, e: Throwable?)
        fun onComplete()
        fun onProgress(downloadedBytes: Long, totalBytes: Long)
    }



    interface DownloadBatchCallback {
        fun onBatchSuccess(files: Map<String, File>)
        fun onBatchPartial(files: Map<String, File>)
        fun onBatchFailed(failedUrls: List<String>)




    }


}
