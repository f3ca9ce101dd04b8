// Stand-in for the maker's networking library (okhttp.GzipRequestOkHttpOverrider): no registry
// serves it. Written from the app's calls.
package com.liulishuo.lingonet.okhttp

import com.liulishuo.lingonet.LingoNet
import com.liulishuo.lingonet.interceptor.GzipRequestInterceptor
import okhttp3.OkHttpClient

/**
 * Makes a client send its request bodies gzip-compressed, through [GzipRequestInterceptor].
 */
class GzipRequestOkHttpOverrider : LingoNet.OkHttpOverrider {

    override fun override(okHttpBuilder: OkHttpClient.Builder): OkHttpClient.Builder =
        okHttpBuilder.addInterceptor(GzipRequestInterceptor())
}
