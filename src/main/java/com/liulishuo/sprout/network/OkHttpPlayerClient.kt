package com.liulishuo.sprout.network

import okhttp3.OkHttpClient

/**
 * The client the media player streams through (LingoPlayer's OkHttp data source). It is the
 * download client: long timeouts for large media, with the same pinning and backup domains.
 */
fun OkHttpProvider.createPlayerBuilder(): OkHttpClient.Builder = createClientBuilder()
