// Stand-in for the maker's networking library (interceptor.GzipRequestInterceptor): no registry
// serves it. Written from the app's calls: compresses request bodies with gzip.
package com.liulishuo.lingonet.interceptor

import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.GzipSink
import okio.buffer

/**
 * Sends each request body gzip-compressed with a "Content-Encoding: gzip" header. Requests
 * without a body, or that already name a content encoding, go out unchanged. The compressed body
 * is built in memory, so it has a known length.
 */
class GzipRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body()
        if (body == null || request.header("Content-Encoding") != null) {
            return chain.proceed(request)
        }
        val compressed = Buffer()
        GzipSink(compressed).buffer().use { body.writeTo(it) }
        val gzipBody = RequestBody.create(body.contentType(), compressed.readByteString())
        val gzipRequest = request.newBuilder()
            .header("Content-Encoding", "gzip")
            .method(request.method(), gzipBody)
            .build()
        return chain.proceed(gzipRequest)
    }
}
