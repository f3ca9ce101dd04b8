/*
 * Warms up web content in the background by loading a configured URL into an off-screen WebView
 * when the service starts. `preload` starts the service, and `onCreate` reads the prefetch policy,
 * exits early when it is missing or disabled, and otherwise builds the WebView. A custom
 * WebViewClient forwards page start, resource arrival, errors and finish to
 * `WebViewPerformanceHandler`. On finish it pulls browser performance data through JavaScript and
 * hands it to `ThanosValueCallBackImp`.
 */
package com.liulishuo.sprout.web

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.IBinder
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.thanos.webview.WebViewPerformanceHandler
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.liulishuo.thanos.webview.ThanosValueCallBackImp

class PreLoadWebProcessService : Service() {

    /**
     * Returning null means clients cannot bind, so the service only runs when started through
     * `startService`.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        SproutLog.d(TAG, "onCreate")
        val policy = SproutAppConfig.getPreFetchPolicy()
        // With no policy, no WebView is created and the service does nothing more.
        policy ?: return
        //如果禁用了pre fetch
        if (!policy.isEnable) {
            SproutLog.d(TAG, "preFetch is disabled")
            return
        }
        SproutLog.d(TAG, "preFetch is enabled")
        // The WebView is created with the service as its context and is kept only by this local
        // reference and its client.
        val webView = WebView(this)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                //设置网页开始加载
                WebViewPerformanceHandler.onPageStart(url)
                //设置内核类型
                WebViewPerformanceHandler.setWebViewKernelDescription("Android WebKit WebView")

                super.onPageStarted(view, url, favicon)
                SproutLog.d(TAG, "onPageStarted url $url")
            }

            override fun onLoadResource(view: WebView, url: String) {
                //内容开始到达
                WebViewPerformanceHandler.onContentArriving()
                super.onLoadResource(view, url)
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                response: WebResourceResponse
            ) {

                // `WebResourceResponse` status code and reason phrase only exist from Lollipop, so
                // older devices report nothing here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    WebViewPerformanceHandler.onPageError(response.statusCode, response.reasonPhrase)
                }
                super.onReceivedHttpError(view, request, response)
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {

                // The primary SSL error code is reported first, then the default handling of the
                // superclass runs.
                WebViewPerformanceHandler.onPageError(error.primaryError, error.toString())
                super.onReceivedSslError(view, handler, error)
            }


            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {

                // The `WebResourceError` getters need API 23, so below that this overload reports
                // nothing and the deprecated overload below covers errors.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    WebViewPerformanceHandler.onPageError(error!!.errorCode, error.description.toString())
                }
                super.onReceivedError(view, request, error)
                SproutLog.d(TAG, "onReceivedError url ${webView.url} error $error")
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {

                WebViewPerformanceHandler.onPageError(errorCode, description)
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The script returns a JSON array of resource entries, paint entries and
                    // navigation timing; if the performance API is missing, the `if` yields no
                    // value.
                    view!!.evaluateJavascript(
                        "if(window.performance && window.performance.timing && window.performance.getEntriesByType){" +
                                "JSON.stringify([window.performance.getEntriesByType('resource'),window.performance.getEntriesByType('paint'), window.performance.timing])}",
                        ThanosValueCallBackImp(url)
                    )
                }
                super.onPageFinished(view, url)
                SproutLog.d(TAG, "onPageFinished url $url")
            }
        }
        val url = policy.url
        JSHookAop.loadUrl(webView, url)
        webView.loadUrl(url)
    }

    companion object {
        private const val TAG = "PreLoadWebProcessService"

        fun preload(context: Context) {
            // `startService` runs on a coroutine thread rather than the caller's, but `onCreate`
            // still runs on the main thread and only once while the service is alive.
            GlobalScope.launch {
                context.startService(Intent(context, PreLoadWebProcessService::class.java))
            }
        }
    }

}
