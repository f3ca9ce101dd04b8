// Stand-in for the download library's task implementation: the maker's download library and its
// OkHttp-based compat module are not served by any registry. Keeps the
// short member names the callers use. Downloads with OkHttp 3.12, which is served.
package com.liulishuo.filedownloader

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Collections
import java.util.concurrent.Future
import okhttp3.Call
import okhttp3.Request

/**
 * Downloads [url] with OkHttp into `<target>.temp`, then renames it to [targetFilePath]. A paused
 * or failed task keeps the temp file, and the next start asks the server for the rest with a
 * Range header. Listener calls are posted to the main thread.
 */
class DownloadTaskAdapter internal constructor(override val url: String) : BaseDownloadTask {

    /** What the downloaded file resolved to; [file] is the target file. */
    class Target internal constructor(val file: File?)

    private val id = FileDownloader.nextId()
    private var givenPath: String? = null
    private var pathAsDirectory = true
    private var autoRetryTimes = 0

    @Volatile
    private var listener: FileDownloadListener? = null

    @Volatile
    internal var progressCallbacks = true

    @Volatile
    private var paused = false

    @Volatile
    private var call: Call? = null
    private var future: Future<*>? = null

    val downloadTask: Target
        get() = Target(File(targetFilePath))

    override val path: String
        get() = givenPath ?: FileDownloader.defaultDir().absolutePath

    override val filename: String
        get() = if (pathAsDirectory) nameFromUrl(url) else File(path).name

    override val targetFilePath: String
        get() = if (pathAsDirectory) File(path, filename).absolutePath else File(path).absolutePath

    override fun setPath(path: String?): BaseDownloadTask =
        setPath(path, path == null || File(path).isDirectory)

    override fun setPath(path: String?, pathAsDirectory: Boolean): BaseDownloadTask {
        givenPath = path
        this.pathAsDirectory = pathAsDirectory
        return this
    }

    override fun hn(path: String?): BaseDownloadTask = setPath(path)

    override fun o(path: String?, pathAsDirectory: Boolean): BaseDownloadTask =
        setPath(path, pathAsDirectory)

    override fun pC(autoRetryTimes: Int): BaseDownloadTask {
        this.autoRetryTimes = autoRetryTimes.coerceAtLeast(0)
        return this
    }

    override fun setListener(listener: FileDownloadListener?): BaseDownloadTask {
        this.listener = listener
        return this
    }

    @Synchronized
    override fun start(): Int {
        if (future?.isDone == false) return id
        val target = targetFilePath
        if (!running.add(target)) {
            post { it.e(this) }
            return id
        }
        paused = false
        post { it.a(this, 0, 0) }
        // Downloads run in this app's own process, on the three daemon threads of
        // FileDownloader.executor. The real FileDownloader downloads through its own download
        // service, which by default runs in a separate process.
        future = FileDownloader.executor.submit { run(target) }
        return id
    }

    override fun pause(): Boolean {
        paused = true
        call?.cancel()
        return true
    }

    override fun FX(): Boolean {
        start()
        return true
    }

    private fun run(target: String) {
        try {
            var attempt = 0
            while (true) {
                try {
                    download(target)
                    return
                } catch (e: Throwable) {
                    if (paused) {
                        val temp = File("$target.temp")
                        // The pause callback always reports a total of 0 bytes here, while the
                        // real library's paused callback reports the file's total size.
                        post { it.c(this, clamp(temp.length()), 0) }
                        return
                    }
                    if (attempt >= autoRetryTimes) {
                        post { it.a(this, e) }
                        return
                    }
                    attempt++
                }
            }
        } finally {
            running.remove(target)
        }
    }

    private fun download(target: String) {
        val targetFile = File(target)
        targetFile.parentFile?.mkdirs()
        val temp = File("$target.temp")
        val offset = if (temp.exists()) temp.length() else 0L
        val request = Request.Builder().url(url).apply {
            if (offset > 0) header("Range", "bytes=$offset-")
        }.build()
        val newCall = FileDownloader.client().newCall(request)
        call = newCall
        if (paused) newCall.cancel()
        newCall.execute().use { response ->
            val resumed = response.code() == 206 && offset > 0
            if (response.code() == 416 && offset > 0) {
                // The temp file already holds the whole body.
                finish(temp, targetFile)
                return
            }
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()} for $url")
            val body = response.body() ?: throw IOException("empty body for $url")
            val start = if (resumed) offset else 0L
            val total = if (body.contentLength() >= 0) start + body.contentLength() else -1L
            RandomAccessFile(temp, "rw").use { out ->
                out.setLength(start)
                out.seek(start)
                var soFar = start
                var lastReport = 0L
                val buffer = ByteArray(64 * 1024)
                body.byteStream().use { input ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        soFar += read
                        val now = System.currentTimeMillis()
                        if (progressCallbacks && now - lastReport >= PROGRESS_INTERVAL_MS) {
                            lastReport = now
                            val so = clamp(soFar)
                            val to = clamp(if (total >= 0) total else soFar)
                            post { it.b(this, so, to) }
                        }
                    }
                }
                if (total >= 0 && soFar < total) throw IOException("connection closed at $soFar of $total")
                if (progressCallbacks) {
                    val so = clamp(soFar)
                    post { it.b(this, so, so) }
                }
            }
            finish(temp, targetFile)
        }
    }

    private fun finish(temp: File, targetFile: File) {
        if (targetFile.exists()) targetFile.delete()
        if (!temp.renameTo(targetFile)) throw IOException("cannot move ${temp.path} to ${targetFile.path}")
        post {
            it.c(this)
            it.d(this)
        }
    }

    private fun post(block: (FileDownloadListener) -> Unit) {
        val current = listener ?: return
        FileDownloader.mainHandler.post { block(current) }
    }

    override fun toString(): String = "DownloadTaskAdapter(id=$id, url=$url, target=$targetFilePath)"

    private companion object {
        const val PROGRESS_INTERVAL_MS = 200L

        /** Target files of tasks that are downloading now. */
        val running: MutableSet<String> = Collections.synchronizedSet(HashSet())

        fun clamp(value: Long): Int = value.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

        /** The last path segment of the URL, without query or fragment. */
        fun nameFromUrl(url: String): String {
            val name = url.substringBefore('#').substringBefore('?').trimEnd('/').substringAfterLast('/')
            return if (name.isEmpty() || name.contains(':')) "download-${url.hashCode().toUInt()}" else name
        }
    }
}
