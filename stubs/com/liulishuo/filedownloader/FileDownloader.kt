// Stand-in for the download library's entry point: the maker's download library is not served by
// any registry in the form the app uses. Keeps the short member names
// the callers use (a, ahK, hs). Downloads run on OkHttp 3.12, which is served.
package com.liulishuo.filedownloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.liulishuo.filedownloader.util.FileDownloadHelper
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient

/**
 * Creates download tasks. [a] installs the application context and the OkHttp client maker once at
 * start-up; until then a plain OkHttp client and the system temp directory are used.
 */
class FileDownloader private constructor() {

    fun create(url: String): BaseDownloadTask = DownloadTaskAdapter(url)

    /** Same as [create]. */
    fun hs(url: String): BaseDownloadTask = create(url)

    companion object {
        private val INSTANCE = FileDownloader()
        private val ids = AtomicInteger(1)

        @Volatile
        private var appContext: Context? = null

        @Volatile
        private var clientMaker: FileDownloadHelper.OkHttpClientCustomMaker? = null

        @Volatile
        private var client: OkHttpClient? = null

        /** Three downloads run at once; more wait in line. */
        internal val executor: ExecutorService = Executors.newFixedThreadPool(3) { runnable ->
            Thread(runnable, "file-downloader").apply { isDaemon = true }
        }

        internal val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

        @JvmStatic
        fun getImpl(): FileDownloader = INSTANCE

        /** Same as [getImpl]. */
        @JvmStatic
        fun ahK(): FileDownloader = INSTANCE

        /** Sets up the downloader with the application context and the maker of its OkHttp client. */
        @JvmStatic
        fun a(context: Context, maker: FileDownloadHelper.OkHttpClientCustomMaker?) {
            appContext = context.applicationContext ?: context
            clientMaker = maker
            client = null
        }

        internal fun nextId(): Int = ids.getAndIncrement()

        @Synchronized
        internal fun client(): OkHttpClient =
            client ?: (clientMaker?.aiH() ?: OkHttpClient()).also { client = it }

        /** Where a task without a path writes its file. */
        internal fun defaultDir(): File =
            appContext?.cacheDir ?: File(System.getProperty("java.io.tmpdir") ?: "/tmp")
    }
}
