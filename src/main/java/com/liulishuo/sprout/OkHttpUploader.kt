/*
 * Sends crash-report uploads as a multipart form POST over a lazily built OkHttp client that gzips
 * requests. Each text parameter and each file becomes its own form part. The call blocks until the
 * server answers and returns only the HTTP status code. getUploadUrl always returns the primary
 * URL constant; the secondary one is not used here.
 */
package com.liulishuo.sprout

import com.liulishuo.lingonet.interceptor.GzipRequestInterceptor
import com.liulishuo.sprout.crashpad.UploaderInterface
import com.liulishuo.sprout.network.OkHttpProvider
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File

class OkHttpUploader : UploaderInterface {

    /**
     * Built once, on the first upload, from the shared builder plus a request-gzip interceptor.
     */
    private val httpClient: OkHttpClient by lazy {
        val builder = OkHttpProvider.createClientBuilder()
        builder.addInterceptor(GzipRequestInterceptor())
        builder.build()
    }

    override fun upload(url: String?, param: HashMap<String, String>, files: HashMap<String, File>): Int {
        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)

        param.keys.forEach { key ->
            multipartBuilder.addPart(
                MultipartBody.Part.createFormData(
                    key, param[key]
                )
            )
        }
        // Files are sent as octet-stream parts named by their key, using the file's own name as
        // the filename.
        files.keys.forEach { key ->
            val requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), files[key])
            multipartBuilder.addPart(
                MultipartBody.Part.createFormData(key, files[key]?.name ?: "", requestBody)
            )
        }
        val request = Request.Builder()
            .url(url)
            .post(multipartBuilder.build())
            .build()
        // Runs synchronously on the caller's thread; use closes the response after the code is
        // read, and network failures throw instead of returning a code.
        return this.httpClient.newCall(request).execute().use { it.code() }
    }

    override fun getUploadUrl(): String? {
        return PRIMARY_UPLOAD_URL
    }

    companion object {
        const val PRIMARY_UPLOAD_URL = "https://crash-reports.example/api/200/minidump/?sentry_key=YOUR_SENTRY_KEY"
        const val SECONDARY_UPLOAD_URL = "https://crash-reports.example/api/198/minidump/?sentry_key=YOUR_SECONDARY_SENTRY_KEY"
    }
}
