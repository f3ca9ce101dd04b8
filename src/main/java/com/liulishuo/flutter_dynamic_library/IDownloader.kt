package com.liulishuo.flutter_dynamic_library

/**
 * Supplies the download step: receives the items and reports progress through the callback.
 */
interface IDownloader {
    fun download(items: List<DownloadItem>, callback: DownloaderCallback)
}
