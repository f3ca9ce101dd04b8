/*
 * Lifecycle of DownloadManager: INIT and ERROR allow starting, DOWNLOADING and COMPLETE block it.
 */
package com.liulishuo.flutter_dynamic_library

enum class DownloadState {
    INIT, DOWNLOADING, COMPLETE, ERROR
}
