// Stand-in for the download library's task type: the maker's download library is not served by any
// registry in the form the app uses. Keeps the short member names the
// callers use (hn, o, pC, FX).
package com.liulishuo.filedownloader

/**
 * One download of [url] to a file. Built by [FileDownloader.create]; the only implementation is
 * [DownloadTaskAdapter], which downloads with OkHttp.
 */
interface BaseDownloadTask {
    val url: String

    /** The path as given to [setPath]: the target file, or the directory that receives it. */
    val path: String

    /** Name of the target file. */
    val filename: String

    /** Absolute path of the file the download is written to. */
    val targetFilePath: String

    /** A path that is an existing directory receives the file under its URL's name. */
    fun setPath(path: String?): BaseDownloadTask

    fun setPath(path: String?, pathAsDirectory: Boolean): BaseDownloadTask

    /** Same as [setPath] with one argument. */
    fun hn(path: String?): BaseDownloadTask

    /** Same as [setPath] with two arguments. */
    fun o(path: String?, pathAsDirectory: Boolean): BaseDownloadTask

    /** How many times a failed download is tried again before [FileDownloadListener.error]. */
    fun pC(autoRetryTimes: Int): BaseDownloadTask

    fun setListener(listener: FileDownloadListener?): BaseDownloadTask

    /** Starts the download; returns the task id. */
    fun start(): Int

    /** Stops a running download; the partial file is kept, so [FX] resumes from it. */
    fun pause(): Boolean

    /** Starts a paused, failed or finished task again. */
    fun FX(): Boolean
}
