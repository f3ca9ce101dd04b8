package com.liulishuo.sprout.aix.local

import android.net.Uri
import com.google.android.exoplayer2.upstream.cache.Cache
import com.liulishuo.sprout.utils.SproutLog
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Manages a video preload.
 *
 * Given a video URI, when someone requests a preload of the uri this class will submit a task to
 * execute in the video preload  executor. If the video is already preloaded or preloading, this
 * class will attach the callback to the current task for the given URI.
 *
 */
class VideoPreDownloadManager(private val cache: Cache) {
  private val callbackMap: MutableMap<Uri, Pair<VideoPreDownloader, DelegateCallback>>
  private val executor: ExecutorService
  private var released = false


  init {
    // Entries are added on the caller's thread and removed on the executor thread from onError, so
    // the map is synchronized.
    callbackMap = Collections.synchronizedMap(HashMap())
    // One worker thread, so preloads run one at a time in submission order.
    executor = Executors.newSingleThreadExecutor { r -> Thread(r, "aixPreDownloadThread") }
  }

  /** Start the preload of video, and observer for the preload process.  */
  fun preDownload(uri: Uri, callback: VideoPreDownloader.Callback?) {
    // An entry stays in the map after success, so a later request for the same uri gets onSuccess
    // at once and starts no new download.
    val callbackPair: Pair<VideoPreDownloader, DelegateCallback>? = callbackMap[uri]
    if (callbackPair != null) {
      callback?.let {
        callbackPair.second.addCallback(it)
      }
    } else {
      val delegate = DelegateCallback()
      SproutLog.d(
        TAG, "start VideoPreDownloader $uri"
      )
      val downloader = VideoPreDownloader(
        executor,
        cache,
        uri
      )
      // The entry is stored before the task is submitted, so the onError removal can never run
      // before the entry exists.
      callbackMap[uri] = downloader to delegate
      // remove the entry from the map if the preload fails.
      delegate.addCallback(object : VideoPreDownloader.Callback {
        override fun onSuccess() {
          SproutLog.d(
            TAG, "VideoPreDownloader $uri success"
          )
        }

        override fun onError(throwable: Throwable) {
          SproutLog.e(
            TAG,
            "VideoPreDownloader $uri error",
            throwable
          )
          // Dropping the entry on failure lets the next preDownload for this uri start a new
          // download.
          callbackMap.remove(uri)
        }
      })
      // The caller's callback is added after the removal callback, so the entry is already gone
      // when the caller's onError runs.
      callback?.let {
        delegate.addCallback(it)
      }
      downloader.preload(delegate)
    }
  }


  /** Cancels all preloads and shuts down the executor.  */
  fun release() {
    if (!released) {
      released = true
      // Shutting down first stops new tasks from being accepted. Cancelling each downloader below
      // also drops tasks that are still queued.
      executor.shutdown()
      for (value in synchronized(callbackMap) { ArrayList(callbackMap.values) }) {
        value.first.cancel()
      }
      // Waits at most 2 seconds. The result is only logged, and release returns either way.
      val success = executor.awaitTermination(
        2, TimeUnit.SECONDS
      )
      SproutLog.d(
        TAG,
        "release awaitTermination success $success"
      )
    }
  }

  companion object {
    private const val TAG = "VideoPreDownloadManager"
  }

  /** Forwards the preload result to all callbacks; callbacks added afterwards get the result at once. */
  private class DelegateCallback : VideoPreDownloader.Callback {
    private val callbacks: MutableList<VideoPreDownloader.Callback> = ArrayList()
    override fun onSuccess() {
      // Callbacks run while holding the lock, so a concurrent addCallback waits until forwarding
      // is done and then sees pending == false.
      synchronized(this) {
        for (callback in callbacks) {
          callback.onSuccess()
        }
        pending = false
      }
    }

    private var throwable: Throwable? = null
    override fun onError(throwable: Throwable) {
      synchronized(this) {
        for (callback in callbacks) {
          callback.onError(throwable)
        }
        pending = false
        // Kept so callbacks added later replay the same error.
        this.throwable = throwable
      }
    }

    fun addCallback(callback: VideoPreDownloader.Callback) {
      synchronized(this) {
        if (pending) {
          callbacks.add(callback)
        } else if (throwable == null) {
          callback.onSuccess()
        } else {
          callback.onError(throwable!!)
        }
      }
    }

    private var pending = true

  }
}
