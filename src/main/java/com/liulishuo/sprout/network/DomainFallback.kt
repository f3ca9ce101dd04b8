package com.liulishuo.sprout.network

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Lets a client reach a service through its backup domain when the main one cannot be reached
 * (DNS failure or no connection): a request to a host under [PRIMARY_SUFFIX] that fails with an
 * IOException is sent once more to the same name under [FALLBACK_SUFFIX]. Other hosts (a backend
 * on this machine, third parties) are not retried.
 */
object DomainFallback {

    const val PRIMARY_SUFFIX = ".example.com"
    const val FALLBACK_SUFFIX = ".example.cn"

    /** The backup of [url], or null when its host has none. */
    fun fallbackFor(url: HttpUrl): HttpUrl? {
        val host = url.host()
        if (!host.endsWith(PRIMARY_SUFFIX)) return null
        val backup = host.removeSuffix(PRIMARY_SUFFIX) + FALLBACK_SUFFIX
        return url.newBuilder().host(backup).build()
    }

    val interceptor = Interceptor { chain ->
        val request = chain.request()
        try {
            chain.proceed(request)
        } catch (e: IOException) {
            val backup = fallbackFor(request.url())
            if (backup == null || chain.call().isCanceled) throw e
            chain.proceed(request.newBuilder().url(backup).build())
        }
    }
}

/** Adds the backup-domain retry of [DomainFallback] to this client. */
fun OkHttpClient.Builder.applyDomainFallback(): OkHttpClient.Builder =
    addInterceptor(DomainFallback.interceptor)
