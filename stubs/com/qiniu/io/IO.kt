// Stand-in for the Qiniu 6.x SDK's IO: no registry serves the 6.x Qiniu API. It really uploads:
// a multipart POST over OkHttp to the upload URL the app's config sets in IO.uploadUrl.
package com.qiniu.io

import android.content.Context
import android.net.Uri
import com.qiniu.auth.Authorizer
import com.qiniu.rs.CallBack
import com.qiniu.rs.CallRet
import com.qiniu.rs.PutExtra
import com.qiniu.rs.UploadCallRet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.CRC32

/**
 * Uploads files as a form POST with the fields "token", "key", "crc32" (when asked for), the
 * [PutExtra.params] and the file part "file". The server answers with JSON holding the stored
 * "key". Results arrive on an OkHttp worker thread.
 */
object IO {
    /**
     * The URL files are posted to. There is no built-in host: the app's config sets it (for
     * instance to the local backend). While it is unset, every upload fails.
     */
    @JvmStatic
    @Volatile
    var uploadUrl: String? = null

    private val client: OkHttpClient by lazy { OkHttpClient() }

    private const val PROGRESS_STEP_MIN = 64L * 1024

    @JvmStatic
    fun putFile(
        context: Context,
        auth: Authorizer,
        key: String,
        uri: Uri,
        extra: PutExtra,
        callback: CallBack
    ) {
        val url = uploadUrl
        if (url.isNullOrEmpty()) {
            callback.onFailure(CallRet(-1, "", IOException("no upload URL configured")))
            return
        }
        val source = try {
            FileSource.of(context, uri)
        } catch (e: IOException) {
            callback.onFailure(CallRet(-1, "", e))
            return
        }
        val form = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("token", auth.uploadToken)
            .addFormDataPart("key", key)
        try {
            if (extra.checkCrc == 1) form.addFormDataPart("crc32", source.crc32().toString())
        } catch (e: IOException) {
            callback.onFailure(CallRet(-1, "", e))
            return
        }
        for ((name, value) in extra.params) form.addFormDataPart(name, value)
        form.addFormDataPart("file", source.name, ProgressBody(source, callback))

        val request = Request.Builder().url(url).post(form.build()).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onFailure(CallRet(-1, "", e))
            }

            override fun onResponse(call: Call, response: Response) {
                val code = response.code()
                val text = try {
                    response.body()?.string() ?: ""
                } catch (e: IOException) {
                    callback.onFailure(CallRet(code, "", e))
                    return
                } finally {
                    response.close()
                }
                if (!response.isSuccessful) {
                    callback.onFailure(CallRet(code, text, IOException("upload failed: HTTP $code $text")))
                    return
                }
                val storedKey = try {
                    JSONObject(text).optString("key", key)
                } catch (e: Exception) {
                    key
                }
                callback.onSuccess(UploadCallRet(code, text, storedKey))
            }
        })
    }

    /** The file to send: a plain path, or any Uri the content resolver opens. */
    private class FileSource(
        val name: String,
        val length: Long,
        private val open: () -> InputStream
    ) {
        fun openStream(): InputStream = open()

        fun crc32(): Long {
            val crc = CRC32()
            openStream().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    crc.update(buffer, 0, n)
                }
            }
            return crc.value
        }

        companion object {
            fun of(context: Context, uri: Uri): FileSource {
                val path = uri.path
                val scheme = uri.scheme
                if (scheme == null || scheme == "file") {
                    return ofFile(File(path ?: throw FileNotFoundException(uri.toString())))
                }
                try {
                    val resolver = context.contentResolver
                    val open = {
                        resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
                    }
                    open().close() // fails here, not mid-upload, when the Uri cannot be read
                    val length = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
                    return FileSource(uri.lastPathSegment ?: "file", length, open)
                } catch (e: Exception) {
                    // Some callers wrap a plain path in another scheme: fall back to the path.
                    if (path != null && File(path).isFile) return ofFile(File(path))
                    throw e as? IOException ?: IOException("cannot open $uri", e)
                }
            }

            private fun ofFile(file: File): FileSource {
                if (!file.isFile) throw FileNotFoundException(file.path)
                return FileSource(file.name, file.length()) { file.inputStream() }
            }
        }
    }

    /** Streams the file into the request and reports progress to the callback as it goes. */
    private class ProgressBody(
        private val source: FileSource,
        private val callback: CallBack
    ) : RequestBody() {
        override fun contentType(): MediaType? = MediaType.parse("application/octet-stream")

        override fun contentLength(): Long = source.length

        override fun writeTo(sink: BufferedSink) {
            val total = source.length
            val step = maxOf(PROGRESS_STEP_MIN, total / 100)
            var written = 0L
            var reported = 0L
            source.openStream().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    sink.write(buffer, 0, n)
                    written += n
                    if (written - reported >= step) {
                        reported = written
                        callback.onProcess(written, total)
                    }
                }
            }
            if (reported != written) callback.onProcess(written, total)
        }
    }
}
