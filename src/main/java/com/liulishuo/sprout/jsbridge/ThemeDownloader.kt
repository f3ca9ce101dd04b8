/*
 * Picks a theme name, rejects one that would leave the type directory, and treats a non-empty
 * target as already installed. Otherwise it queues the work on a single shared background thread,
 * which downloads the zip into the cache, unpacks it into the target and deletes the zip. Every
 * outcome is reported through the callback, including progress after each buffer written.
 */
package com.liulishuo.sprout.jsbridge

import android.content.Context
import com.liulishuo.sprout.utils.ZipHelper
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches a theme package (a zip) and unpacks it for the web game. [downloadTheme]'s `typeDir` is
 * the directory of that kind of theme (the bridge resolves it inside the page's theme root); the
 * package lands in `typeDir/name`, and a package already there is not fetched again.
 */
class ThemeDownloader(context: Context) : IThemeDownload {

    private val cacheDir = File(context.cacheDir, "theme_download")

    override fun downloadTheme(typeDir: String, name: String?, url: String, callback: IThemeDownload.DownloadZipCallback) {
        // With no name, a URL ending in "/forest.zip?v=2" gives the theme name "forest.zip".
        val themeName = name?.takeIf { it.isNotEmpty() } ?: url.substringAfterLast('/').substringBefore('?')
        val root = File(typeDir)
        val target = File(root, themeName)
        // Canonical paths catch names such as "../x".
        if (!isInside(root, target)) {
            callback.onError(IllegalArgumentException("theme name $name leaves the theme directory"))
            return
        }
        // An empty target directory is fetched again.
        if (target.isDirectory && target.list()?.isNotEmpty() == true) {
            callback.onComplete()
            return
        }
        executor.execute {
            try {
                cacheDir.mkdirs()
                // Both hashes go into the file name, so the same theme name from two URLs uses two
                // cache files.
                val zip = File(cacheDir, "${themeName.hashCode()}_${url.hashCode()}.zip")
                fetch(url, zip, callback)
                target.mkdirs()
                val unzipped = ZipHelper.unzip(zip.absolutePath, target.absolutePath)
                zip.delete()
                if (unzipped) {
                    callback.onComplete()
                } else {
                    // Removing the partly unpacked folder keeps the non-empty check from treating
                    // it as installed on the next call.
                    target.deleteRecursively()
                    callback.onError(IOException("theme package $url can't be unpacked"))
                }
            } catch (e: Exception) {
                callback.onError(e)
            }
        }
    }

    private fun fetch(url: String, out: File, callback: IThemeDownload.DownloadZipCallback) {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()} for $url")
            val body = response.body() ?: throw IOException("empty body for $url")
            // OkHttp gives -1 when the length is unknown, so totalBytes can be -1 in onProgress.
            val total = body.contentLength()
            var done = 0L
            body.byteStream().use { input ->
                out.outputStream().use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        callback.onProgress(done, total)
                    }
                }
            }
        }
    }

    private fun isInside(base: File, child: File): Boolean = try {
        // The trailing separator stops a sibling like "themes2" from matching "themes". A target
        // equal to the root is also rejected.
        child.canonicalPath.startsWith(base.canonicalPath + File.separator)
    } catch (e: IOException) {
        false
    }

    private companion object {
        const val BUFFER_SIZE = 16 * 1024
        val client = OkHttpClient()
        /**
         * With one thread, downloads run one at a time in the order they were requested.
         */
        val executor = Executors.newSingleThreadExecutor()
    }
}
