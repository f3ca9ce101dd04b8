/*
 * Lets an IDownloader report that the whole batch finished or failed with a message.
 */
package com.liulishuo.flutter_dynamic_library

interface DownloaderCallback {

    fun onComplete()

    fun onError(message: String)

}
