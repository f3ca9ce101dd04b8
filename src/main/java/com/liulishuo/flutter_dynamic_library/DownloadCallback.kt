/*
 * Reports how a download ended: success, or failure with its cause.
 */
package com.liulishuo.flutter_dynamic_library

interface DownloadCallback {
    fun onSuccess()

    fun onFailure(throwable: Throwable)
}
