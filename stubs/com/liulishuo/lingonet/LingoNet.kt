// Stand-in for the maker's networking library (LingoNet): no registry serves it.
// Written from the app's calls: it really builds the OkHttp client and Retrofit services, with
// the caller's overriders applied.
package com.liulishuo.lingonet

import okhttp3.Dns
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * A base OkHttp client plus Retrofit settings from which services are made.
 *
 * The [Builder]'s client gets the DNS and the default headers (added to each request that lacks
 * them), then its [OkHttpOverrider]. [create] derives a client per service with
 * `okHttpClient.newBuilder()` (sharing connections and threads) and applies the per-service
 * overrider after the base one; Retrofit gets the base URL, that client, the base
 * [RetrofitOverrider] and then the per-service one, so a later baseUrl() wins.
 */
class LingoNet private constructor(
    val okHttpClient: OkHttpClient,
    private val baseUrl: String,
    private val retrofitOverrider: RetrofitOverrider?
) {

    /** Changes an OkHttp client builder and returns the builder to use. */
    interface OkHttpOverrider {
        fun override(okHttpBuilder: OkHttpClient.Builder): OkHttpClient.Builder
    }

    /** Changes a Retrofit builder and returns the builder to use. */
    interface RetrofitOverrider {
        fun override(retrofitBuilder: Retrofit.Builder): Retrofit.Builder
    }

    @JvmOverloads
    fun <T> create(
        serviceClass: Class<T>,
        okHttpOverrider: OkHttpOverrider? = null,
        retrofitOverrider: RetrofitOverrider? = null
    ): T {
        var clientBuilder = okHttpClient.newBuilder()
        if (okHttpOverrider != null) clientBuilder = okHttpOverrider.override(clientBuilder)
        var retrofitBuilder = Retrofit.Builder().baseUrl(baseUrl).client(clientBuilder.build())
        this.retrofitOverrider?.let { retrofitBuilder = it.override(retrofitBuilder) }
        if (retrofitOverrider != null) retrofitBuilder = retrofitOverrider.override(retrofitBuilder)
        return retrofitBuilder.build().create(serviceClass)
    }

    class Builder {
        private var baseUrl: String? = null
        private var headers: Headers? = null
        private var retrofitOverrider: RetrofitOverrider? = null
        private var okHttpOverrider: OkHttpOverrider? = null
        private var dns: Dns? = null

        fun baseUrl(baseUrl: String): Builder = apply { this.baseUrl = baseUrl }

        /** Headers added to every request that does not already carry them. */
        fun headers(headers: Headers): Builder = apply { this.headers = headers }

        fun retrofitOverrider(overrider: RetrofitOverrider): Builder = apply { retrofitOverrider = overrider }

        fun okHttpOverrider(overrider: OkHttpOverrider): Builder = apply { okHttpOverrider = overrider }

        fun dns(dns: Dns): Builder = apply { this.dns = dns }

        fun build(): LingoNet {
            val url = requireNotNull(baseUrl) { "baseUrl is required" }
            var clientBuilder = OkHttpClient.Builder()
            dns?.let { clientBuilder.dns(it) }
            headers?.takeIf { it.size() > 0 }?.let { clientBuilder.addInterceptor(defaultHeaders(it)) }
            okHttpOverrider?.let { clientBuilder = it.override(clientBuilder) }
            return LingoNet(clientBuilder.build(), url, retrofitOverrider)
        }

        private fun defaultHeaders(headers: Headers) = Interceptor { chain ->
            val request = chain.request()
            val builder = request.newBuilder()
            for (i in 0 until headers.size()) {
                val name = headers.name(i)
                if (request.header(name) == null) builder.addHeader(name, headers.value(i))
            }
            chain.proceed(builder.build())
        }
    }
}
