/*
 * Downloads a list of URLs one after another on a single background thread into a save directory,
 * and reports each URL to a Callback. download first derives a file name for every URL, then the
 * thread fetches each URL with OkHttp, streams the body into its file and calls onSuccess or
 * onError. A failure on one URL is reported and the loop goes on to the next one. Callbacks run on
 * the download thread, not on the caller's thread.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.network.OkHttpProvider
import com.liulishuo.sprout.utils.SproutLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.OkHttpClient
import okhttp3.Request

class SimpleDownLoader(private val urls: List<String>, private val saveDir: String) {

    /**
     * Each downloader builds its own client from the shared builder.
     */
    private val client: OkHttpClient = OkHttpProvider.createClientBuilder().build()

    private var thread: Thread? = null

    fun download(callback: Callback) {
        // File names are taken from the last path segment; names without an extension are saved as .png
        var names: List<String> = ArrayList<String>().also { outerList ->
            urls.forEach { uri ->
                SproutLog.i("SimpleDownLoader", " url: $uri")
                val split = uri.split("/")
                val urlFileName = split.last()
                if (urlFileName.contains(".")) {
                    outerList += urlFileName
                } else {
                    val fixName = urlFileName.split("?")
                    outerList.add("${fixName[0]}.png")
                }
            }
        }

        thread = Thread(Runnable {
            for (index in urls.indices) {
                try {
                    var input: InputStream? = null
                    var output: OutputStream? = null
                    try {
                        val file = File(saveDir)
                        if (!file.exists()) {
                            file.mkdirs()
                        }
                        // names[index] works because names was filled in the same order as urls.
                        // Two URLs that end in the same name write to the same file.
                        val distFile = File(saveDir, names[index])
                        // The file is opened in append mode below, so an old copy is deleted first
                        // to stop new bytes being added after its content.
                        if (distFile.exists()) {
                            distFile.delete()
                        }
                        val response = client.newCall(
                            Request.Builder().url(urls[index]).get().build()
                        ).execute()
                        // A non-2xx response closes the response, reports onError for this URL and
                        // skips to the next one.
                        if (!response.isSuccessful) {
                            response.close()
                            callback.onError(urls[index])
                            continue
                        }
                        input = response.body()!!.byteStream()
                        output = FileOutputStream(distFile, true)

                        val buffer = ByteArray(2 * 1024)
                        var len = 0
                        SproutLog.i("SimpleDownLoader", "start download")
                        while (input.read(buffer).also {
                                len = it
                            } != -1) {
                            if (Thread.interrupted()) {
                                callback.onError(urls[index])
                            }
                            output.write(buffer, 0, len)
                            if (len == -1) {
                                break
                            }
                        }
                        output.flush()
                        output.close()
                        SproutLog.i("SimpleDownLoader", "download success ${urls[index]}")
                        callback.onSuccess(urls[index], distFile)
                    } finally {
                        SproutLog.i("SimpleDownLoader", "finally")
                        try {
                            output?.close()
                            input?.close()
                        } catch (e: IOException) {
                        }
                    }
                } catch (e: Exception) {
                    // Any exception thrown while handling this URL is logged and reported as
                    // onError, and the loop then moves on to the next URL.
                    SproutLog.e("SimpleDownLoader", "download error ", e)
                    callback.onError(urls[index])
                }

            }
        })
        // Each call to download starts a new thread and replaces the stored reference.
        thread?.start()
    }

    /**
     * onSuccess gets the URL as key together with the written file; onError gets the URL that
     * failed.
     */
    interface Callback {
        fun onSuccess(key: String, file: File)
        fun onError(url: String)
    }

}
