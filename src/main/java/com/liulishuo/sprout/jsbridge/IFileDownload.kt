package com.liulishuo.sprout.jsbridge

import java.io.File

interface IFileDownload {
    /**
     * 下载指定的zip到指定的目录
     *
     * @param url            url
     * @param outputPath     输出路径，必须显示指定文件名
     * @param name           文件名称，包括扩展名
     * @param needUnzip      是否解压
     * @param downloadZipCallback Download callback
     */
    fun downloadZip(
        url: String,
        outputPath: String?,
        name: String,
        needUnzip: Boolean,
        downloadZipCallback: DownloadZipCallback
    )

    /**
     * 批量下载文件到指定目录
     * @param urls 要下载的文件 URL 列表
     * @param headers 请求头参数
     * @param outputPath 保存目录
     */
    fun downloadBatch(
        urls:List<String>,
        headers:Map<String,String?>?,
        outputPath: String,
        needUnzip: Boolean,
        downloadZipCallback: DownloadBatchCallback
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
