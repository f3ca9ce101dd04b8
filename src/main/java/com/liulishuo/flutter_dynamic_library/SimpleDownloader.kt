/*
 * Downloads each DownloadItem of a round on a thread of a fresh cached pool. Each file is written
 * to the item's temp path, checked against its MD5 and renamed to the destination path. Because
 * downloadFile is synchronized on the downloader, the transfers actually run one after another.
 * Each round has an AtomicBoolean shared by its runnables, so only the first outcome of that
 * round, complete or error, is reported.
 */
package com.liulishuo.flutter_dynamic_library

import com.liulishuo.flutter_dynamic_library.log.DLogger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 用线程池并发下载所有任务，全部文件就位后回调完成；任一任务出错则回调错误并停止其余任务。
 */
internal class SimpleDownloader : IDownloader {
  private val TAG = SimpleDownloader::class.java.simpleName
  /**
   * Replaced by each download call, so runnables still running from an earlier round report to the
   * newest callback.
   */
  private var callback: DownloaderCallback? = null
  private var items: List<DownloadItem>? = null

  /**
   * True only when every item's destination file exists, and also true when no items are set.
   */
  @Synchronized
  private fun filesExist(): Boolean {
    items?.forEach {
      if (!File(it.targetDesPath).exists()) {
        return false
      }
    }
    return true
  }

  override fun download(
      list: List<DownloadItem>,
      callback: DownloaderCallback
  ) {
    this.callback = callback
    this.items = list
    // Each round gets its own pool and flag, so stopping or reporting in one round never touches
    // another.
    val pool = Executors.newCachedThreadPool()
    val reported = AtomicBoolean()
    list.forEach {
      pool.execute(DownloadRunnable(it, pool, reported))
    }
  }

  /**
   * Synchronized on the downloader instance, so at most one file is transferred at a time,
   * whatever the number of pool threads.
   */
  @Synchronized
  private fun downloadFile(item: DownloadItem) {
    val file = File(item.targetTempPath)
    // Removes a leftover temp file from an earlier attempt before writing anew.
    if (file.exists()) {
      file.delete()
    }
    var urlConnection: HttpURLConnection? = null
    var inputStream: InputStream? = null
    var out: OutputStream? = null
    try {
      urlConnection = URL(item.downloadUrl).openConnection() as HttpURLConnection
      urlConnection.connect()
      if (urlConnection.responseCode != HttpURLConnection.HTTP_OK) {
        throw RuntimeException("status code = ${urlConnection.responseCode}")
      }
      inputStream = urlConnection.inputStream
      out = FileOutputStream(item.targetTempPath)
      var n: Int
      val buf = ByteArray(4096)
      while (inputStream.read(buf).also { n = it } != -1) {
        // shutdownNow interrupts the pool threads. A thread still waiting for the lock keeps its
        // flag and stops at its first chunk, and interrupted() clears the flag.
        if (Thread.interrupted()) {
          DLogger.debug(TAG, "cancel download success")
          throw RuntimeException("downloading is interrupted")
        }
        out.write(buf, 0, n)
      }
      // The file is checked while still at its temp path, so the destination receives it only
      // after the MD5 comparison passes.
      if (item.md5 != ParseUtils.computeMd5(File(item.targetTempPath))) {
        //  md5不匹配
        file.delete()
        throw Exception("downloaded file's md5 not match origin md5.")
      }
      // success
      if (!file.renameTo(File(item.targetDesPath))) {
        throw IOException("rename to ${item.targetDesPath} failed")
      }
      file.delete()
    } finally {
      // Runs on success and failure alike, so the streams and the connection are released either
      // way.
      try {
        out?.close()
        inputStream?.close()
      } catch (ignore: IOException) {
      }
      urlConnection?.disconnect()
    }
  }

  /**
   * Stops only the pool of its own round on an error, never the pool of a later round; the
   * round's outcome, complete or error, is reported once.
   */
  inner class DownloadRunnable(
      var item: DownloadItem,
      private val pool: ExecutorService,
      private val reported: AtomicBoolean
  ) : Runnable {
    override fun run() {
      DLogger.debug(TAG, "start download ${item.downloadUrl}")
      try {
        downloadFile(item)
        DLogger.debug(TAG, "finish download ${item.downloadUrl}")
        // Whichever run first finds every destination file present wins the flag and reports
        // completion. With three items, normally only the run that finishes the last file sees
        // them all.
        if (filesExist() && reported.compareAndSet(false, true)) {
          DLogger.debug(TAG, "all download success")
          callback?.onComplete()
        }
      } catch (ex: Exception) {
        // shutdownNow then interrupts the round's other threads. Their resulting "interrupted"
        // exceptions lose this compareAndSet, so onError fires at most once per round.
        if (reported.compareAndSet(false, true)) callback?.onError(ex.toString())
        DLogger.debug(TAG, "download error ${item.downloadUrl}")
        DLogger.debug(TAG, "download error $ex")
        try {
          pool.shutdownNow()
        } catch (e: Exception) {
          DLogger.debug(TAG, "download shutdownNow error $e")
        }
      }
    }
  }
}
