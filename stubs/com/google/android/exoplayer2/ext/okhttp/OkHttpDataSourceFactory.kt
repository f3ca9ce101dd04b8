// Shim for ExoPlayer's OkHttp extension: the registry serves exoplayer-core 2.14.2 but not
// extension-okhttp, and the app hands the player an OkHttp-backed factory. Own code over OkHttp
// 3.12 (served); not the extension's.
package com.google.android.exoplayer2.ext.okhttp

import com.google.android.exoplayer2.upstream.DataSource
import okhttp3.Call

/** Makes [OkHttpDataSource]s that fetch through [callFactory] (an OkHttpClient) with [userAgent]. */
class OkHttpDataSourceFactory(
    private val callFactory: Call.Factory,
    private val userAgent: String?
) : DataSource.Factory {
    override fun createDataSource(): DataSource = OkHttpDataSource(callFactory, userAgent)
}
