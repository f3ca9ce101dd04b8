/*
 * Downloads only the items whose target file is missing and reports progress through one Callback.
 * checkAndStart replays the current state while a download is running or finished; otherwise
 * startDownload filters the list, enters DOWNLOADING and hands the rest to the current
 * IDownloader. Every state change passes through updateState, which picks the Callback method.
 */
package com.liulishuo.flutter_dynamic_library

import com.liulishuo.flutter_dynamic_library.log.DLogger
import java.io.File

internal class DownloadManager(private val innerCallback: Callback) {

    private val TAG = "DownloadManager"

    private var state = DownloadState.INIT

    private var pendingItems = mutableListOf<DownloadItem>()

    private var downloader: IDownloader = SimpleDownloader()

    fun checkAndStart(downloadItemList: MutableList<DownloadItem>) {
        DLogger.d(TAG, "checkCompleteOrStart downloadState $state")

        // INIT and ERROR fall through, so a failed run can be retried by calling again.
        if (state == DownloadState.DOWNLOADING || state == DownloadState.COMPLETE) {
            // Example: a second call after success sets COMPLETE again, so onComplete fires once
            // more.
            updateState(state)
        } else {
            startDownload(downloadItemList)
        }
    }

    private fun updateState(state: DownloadState, message: String = "") {
        DLogger.d(TAG, "updateState $state message $message")
        this.state = state
        when (this.state) {
            DownloadState.COMPLETE -> innerCallback.onComplete()
            // Any downloader failure is reported as NETWORK_ERROR with its message.
            DownloadState.ERROR -> innerCallback.onError(PrepareCode.NETWORK_ERROR, message)
            else -> innerCallback.onDownloading()
        }
    }

    private fun startDownload(list: MutableList<DownloadItem>) {
        DLogger.d(TAG, "call start()")
        if (state == DownloadState.DOWNLOADING || state == DownloadState.COMPLETE) {
            updateState(state)
            return
        }

        // Cleared first so only this call's missing items are handed to the downloader.
        pendingItems.clear()

        list.forEach {
            val f = File(it.targetDesPath)
            if (!f.exists()) {
                pendingItems.add(it)
            } else {
                DLogger.d(TAG, "${it.name} has downloaded")
            }
        }

        // pendingItems 保存不存在的下载包
        // 如果列表中的下载包都存在，直接返回
        if (pendingItems.isEmpty()) {
            DLogger.d(TAG, "all flutter archive has downloaded")
            updateState(DownloadState.COMPLETE)
            return
        }

        // Set before downloading so a repeated checkAndStart meanwhile only re-reports
        // onDownloading.
        updateState(DownloadState.DOWNLOADING)
        downloader.download(pendingItems, object : DownloaderCallback {
            override fun onComplete() {
                updateState(DownloadState.COMPLETE)
            }

            override fun onError(message: String) {
                updateState(DownloadState.ERROR, message)
            }
        })
    }

    /**
     * Only later startDownload calls use the new downloader.
     */
    fun setDownloader(downloader: IDownloader) {
        DLogger.d(TAG, "set downloader of $downloader")
        this.downloader = downloader
    }

    interface Callback {

        fun onComplete()

        fun onDownloading()

        fun onError(code: PrepareCode, msg: String)
    }

}
