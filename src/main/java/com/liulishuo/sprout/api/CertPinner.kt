package com.liulishuo.sprout.api

import com.liulishuo.cert_pinner.PublicKeyPinner
import okhttp3.OkHttpClient

/**
 * Adds the installed public-key pinner (cert_pinner) to a client, so its connections to the
 * pinned hosts are checked; without an installed pinner the client is left as it is. Every client
 * the app builds goes through here.
 */
fun OkHttpClient.Builder.applyCertPinner(): OkHttpClient.Builder {
    PublicKeyPinner.installed?.let { addNetworkInterceptor(it) }
    return this
}
