// Stand-in for the download library's helper: the maker's download library is not served by any
// registry in the form the app uses. Keeps the short member name aiH.
package com.liulishuo.filedownloader.util

import okhttp3.OkHttpClient

/** Holds the hook through which the app hands its own OkHttp client to [com.liulishuo.filedownloader.FileDownloader]. */
class FileDownloadHelper {

    /** Builds the OkHttp client that every download runs on. */
    interface OkHttpClientCustomMaker {
        fun aiH(): OkHttpClient
    }
}
