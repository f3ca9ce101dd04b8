package com.liulishuo.sprout.network

import com.liulishuo.sprout.api.applyCertPinner
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Clients for what is not an API call: file downloads (FileDownloader, the bridges' downloader)
 * and uploads (crash reports). They share the certificate pinning and the backup domains of the
 * API clients, with timeouts long enough for large files.
 */
object OkHttpProvider {

    fun createClientBuilder(): OkHttpClient.Builder =
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .applyCertPinner()
            .applyDomainFallback()
}
