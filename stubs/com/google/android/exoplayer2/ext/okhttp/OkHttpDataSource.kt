// Shim for ExoPlayer's OkHttp extension: the registry serves exoplayer-core 2.14.2 but not
// extension-okhttp. A small own DataSource over OkHttp 3.12 (served), used by
// OkHttpDataSourceFactory; not the extension's code.
package com.google.android.exoplayer2.ext.okhttp

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Reads an http(s) [DataSpec] with one OkHttp request: a Range header asks for the spec's
 * position and length, and a server that ignores it has the skipped bytes read and dropped.
 */
class OkHttpDataSource(
    private val callFactory: Call.Factory,
    private val userAgent: String?
) : BaseDataSource(true) {
    private var dataSpec: DataSpec? = null
    private var response: Response? = null
    private var stream: InputStream? = null
    private var bytesRemaining = C.LENGTH_UNSET.toLong()
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        transferInitializing(dataSpec)
        val response = try {
            callFactory.newCall(buildRequest(dataSpec)).execute()
        } catch (e: IOException) {
            throw HttpDataSource.HttpDataSourceException("Unable to connect", e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN)
        }
        this.response = response
        val code = response.code()
        if (code !in 200..299) {
            val headers = response.headers().toMultimap()
            closeQuietly()
            // The exception's response body is always empty in this shim, while ExoPlayer's
            // OkHttpDataSource reads the error response's body into it, so a caller that inspects
            // responseBody sees no bytes here.
            throw HttpDataSource.InvalidResponseCodeException(code, response.message(), headers, dataSpec, ByteArray(0))
        }
        val body = response.body()
        if (body == null) {
            closeQuietly()
            throw HttpDataSource.HttpDataSourceException("Empty response body", dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN)
        }
        val input = body.byteStream()
        stream = input
        // A 200 answer to a ranged request carries the whole resource.
        val skip = if (code == 200 && dataSpec.position != 0L) dataSpec.position else 0L
        val contentLength = body.contentLength()
        bytesRemaining = when {
            dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length
            contentLength != -1L -> contentLength - skip
            else -> C.LENGTH_UNSET.toLong()
        }
        opened = true
        transferStarted(dataSpec)
        try {
            skipFully(input, skip)
        } catch (e: IOException) {
            closeQuietly()
            throw HttpDataSource.HttpDataSourceException(e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN)
        }
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        if (readLength == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        val input = stream ?: return C.RESULT_END_OF_INPUT
        val toRead = if (bytesRemaining == C.LENGTH_UNSET.toLong()) readLength else minOf(readLength.toLong(), bytesRemaining).toInt()
        val read = try {
            input.read(buffer, offset, toRead)
        } catch (e: IOException) {
            throw HttpDataSource.HttpDataSourceException(e, dataSpec!!, HttpDataSource.HttpDataSourceException.TYPE_READ)
        }
        if (read == -1) return C.RESULT_END_OF_INPUT
        if (bytesRemaining != C.LENGTH_UNSET.toLong()) bytesRemaining -= read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = response?.request()?.url()?.toString()?.let { Uri.parse(it) }

    override fun getResponseHeaders(): Map<String, List<String>> =
        response?.headers()?.toMultimap() ?: emptyMap()

    override fun close() {
        if (opened) {
            opened = false
            transferEnded()
        }
        closeQuietly()
    }

    private fun buildRequest(spec: DataSpec): Request {
        val builder = Request.Builder().url(spec.uri.toString())
        for ((name, value) in spec.httpRequestHeaders) builder.header(name, value)
        if (spec.position != 0L || spec.length != C.LENGTH_UNSET.toLong()) {
            val end = if (spec.length != C.LENGTH_UNSET.toLong()) (spec.position + spec.length - 1).toString() else ""
            builder.header("Range", "bytes=${spec.position}-$end")
        }
        if (!userAgent.isNullOrEmpty()) builder.header("User-Agent", userAgent)
        if (!spec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) builder.header("Accept-Encoding", "identity")
        val body = spec.httpBody
        when (spec.httpMethod) {
            DataSpec.HTTP_METHOD_POST -> builder.post(RequestBody.create(null as MediaType?, body ?: ByteArray(0)))
            DataSpec.HTTP_METHOD_HEAD -> builder.head()
            else -> builder.get()
        }
        return builder.build()
    }

    private fun skipFully(input: InputStream, count: Long) {
        var left = count
        val scratch = ByteArray(4096)
        while (left > 0) {
            val read = input.read(scratch, 0, minOf(left, scratch.size.toLong()).toInt())
            if (read == -1) throw java.io.EOFException("end of stream while skipping to the range start")
            left -= read
            bytesTransferred(read)
        }
    }

    private fun closeQuietly() {
        try {
            response?.close()
        } catch (_: Exception) {
        }
        response = null
        stream = null
    }
}
