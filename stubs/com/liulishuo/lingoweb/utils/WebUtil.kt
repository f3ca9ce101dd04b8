// Stand-in for the web library's helpers: the maker's web library is not served by any registry.
package com.liulishuo.lingoweb.utils

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebView

/** URL building and WebView set-up shared by the web screens. */
object WebUtil {

    /** Adds [params] to the query of [url], encoded; entries with a null value are skipped. */
    @JvmStatic
    fun appendQueryParameters(url: String, params: Map<String, String?>): String {
        val builder = Uri.parse(url).buildUpon()
        for ((key, value) in params) {
            if (value != null) builder.appendQueryParameter(key, value)
        }
        return builder.build().toString()
    }

    /** Same as [appendQueryParameters]. */
    @JvmStatic
    fun appendQueryParams(url: String, params: Map<String, String?>): String =
        appendQueryParameters(url, params)

    /** Same as [appendQueryParameters]. */
    @JvmStatic
    fun appendUrl(url: String, params: Map<String, String?>): String =
        appendQueryParameters(url, params)

    /** Turns on what the app's pages need: JavaScript, DOM storage and autoplaying media. */
    @SuppressLint("SetJavaScriptEnabled")
    @JvmStatic
    fun setupWebView(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
        }
    }
}
