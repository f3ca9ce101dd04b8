/*
 * Shows a dialog whose WebView loads the local captcha page and hands its result back through a
 * listener. The constructor sets the layout and finds the WebView before `onCreate` runs, and
 * `initView` then configures the WebView and starts loading the page. The page reports its result
 * by calling the injected `CaptchaJsInterface`. That call forwards the result to `captchaCallback`
 * and dismisses the dialog. A user cancel goes to `onCaptchaCancelled` instead. The WebViewClient
 * passes page start, resource, finish and error events to `WebViewPerformanceHandler`.
 */
package com.liulishuo.russell.geetest

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.liulishuo.russell.R
import com.liulishuo.russell.mainThreadExecutor
import com.liulishuo.thanos.webview.WebViewPerformanceHandler
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop
import com.liulishuo.thanos.webview.ThanosValueCallBackImp

/**
 * `sceneId` and `prefix` are put into the page URL's query string as they are, without URL
 * encoding.
 */
class CaptchaWebViewDialog(
    val mContext: Context,
    val sceneId: String,
    val prefix: String,
    val captchaCallback: CaptchaListener
) : Dialog(mContext, R.style.NormalDialog) {
    /**
     * Assigned in the `init` block, which runs inside the constructor, so it is set before
     * `onCreate` calls `initView`.
     */
    val webView: WebView

    /**
     * `onVerifyResult` is called on success, and the result may be null. `onCaptchaCancelled` is
     * called only when the dialog is cancelled, not when it is dismissed.
     */
    interface CaptchaListener {
        /**
         * 极验验证结果
         */
        fun onVerifyResult(verifyResult: String?)

        fun onCaptchaCancelled()
    }

    inner class CaptchaJsInterface {
        /**
         * WebView calls JavaScript interface methods on its own background thread, not the UI
         * thread, so the listener also runs on that thread.
         */
        @JavascriptInterface
        fun getVerifyResult(verifyResult: String?) {
            Log.d("CaptchaJsInterface", verifyResult ?: "verifyResult is null")
            captchaCallback.onVerifyResult(verifyResult)

            // The dismiss is posted to the main thread because dialog UI calls must run there.
            // `dismiss` does not fire the cancel listener, so a successful result is never also
            // reported as a cancel.
            mainThreadExecutor().invoke {
                this@CaptchaWebViewDialog.dismiss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `onCreate` runs the first time the dialog is shown, so the page starts loading at
        // `show`.
        initView()
    }

    override fun show() {
        // Showing a dialog on an Activity that is finishing or destroyed would fail, so the call
        // quietly does nothing in that case.
        if (isContextDestroyed()) {
            return
        }
        super.show()
        // Runs after `super.show()` so the window exists. The width becomes the full screen width
        // (for example 1080 px on a 1080-px-wide screen), and the height is left unchanged.
        mContext.applicationContext.resources.displayMetrics.apply {
            window!!.attributes = window!!.attributes.apply {
                width = widthPixels
            }
        }
    }

    /**
     * A context that is not an Activity always counts as alive.
     */
    protected fun isContextDestroyed() = mContext.let {
        it is Activity && (it.isFinishing || it.isDestroyed)
    }

    private fun initView() {
        val webSettings = webView.settings
        // Remote debugging of the page is turned on only for debuggable builds.
        if (mContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // 设置自适应屏幕，两者合用
        webSettings.useWideViewPort = true // 将图片调整到适合webview的大小

        webSettings.loadWithOverviewMode = true // 缩放至屏幕的大小

        // 缓存
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE // 不使用缓存

        // 支持js
        webSettings.javaScriptEnabled = true

        webSettings.domStorageEnabled = true // 开启 DOM storage API 功能

        // 去背景
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        webView.setWebChromeClient(object : WebChromeClient() {
            // Returning true marks the message as handled once it has been logged.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d("WebView Console", consoleMessage.message())
                return true
            }
        })

        // The page must call `window.CaptchaJsInterface.getVerifyResult(...)` under exactly this
        // name.
        webView.addJavascriptInterface(CaptchaJsInterface(), "CaptchaJsInterface")

        webView.webViewClient = object : WebViewClient() {
            // Each callback reports to `WebViewPerformanceHandler` first and then defers to the
            // default behaviour.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                WebViewPerformanceHandler.onPageStart(url)
                WebViewPerformanceHandler.setWebViewKernelDescription("Android WebKit WebView")
                super.onPageStarted(view, url, favicon)
            }

            override fun onLoadResource(view: WebView, url: String?) {
                WebViewPerformanceHandler.onContentArriving()
                super.onLoadResource(view, url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The script evaluates to a JSON string of resource entries, paint entries and
                    // navigation timing for `ThanosValueCallBackImp`. If the Performance API is
                    // missing, it produces no value.
                    view.evaluateJavascript(
                        "if(window.performance && window.performance.timing && window.performance.getEntriesByType)"
                                + "{" +
                                "JSON.stringify([window.performance.getEntriesByType('resource')," +
                                "window.performance.getEntriesByType('paint'), window.performance.timing])" +
                                "}",
                        ThanosValueCallBackImp(url)
                    )
                }

                super.onPageFinished(view, url)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                e: WebResourceError
            ) {
                // `WebResourceError.getErrorCode` and `getDescription` need API 23.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    WebViewPerformanceHandler.onPageError(
                        e.errorCode,
                        e.description.toString()
                    )
                }

                super.onReceivedError(view, request, e)
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                response: WebResourceResponse
            ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    WebViewPerformanceHandler.onPageError(
                        response.statusCode,
                        response.reasonPhrase
                    )
                }

                super.onReceivedHttpError(view, request, response)
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                e: SslError
            ) {
                WebViewPerformanceHandler.onPageError(e.primaryError, e.toString())

                // The default handler cancels the load, so the error is reported and the page does
                // not go on.
                super.onReceivedSslError(view, handler, e)
            }

            // 旧版错误回调
            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
                WebViewPerformanceHandler.onPageError(errorCode, description)

                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            // Every navigation is reloaded in this same WebView. Returning true stops the default
            // handling, which would otherwise load it a second time.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                JSHookAop.loadUrl(view, url)
                view.loadUrl(url)
                return true
            }
        }

        // For example, `sceneId` "abc" and `prefix` "p" give `captcha.html?scene_id=abc&prefix=p`.
        // A value containing `&` or `=` would break the query.
        val url = "file:///android_asset/captcha.html?scene_id=$sceneId&prefix=$prefix"
        JSHookAop.loadUrl(webView, url)
        webView.loadUrl(url)
    }

    init {
        setContentView(R.layout.dialog_web_view)

        // Back can cancel the dialog, but a touch outside it cannot. Either way of cancelling
        // reaches `onCaptchaCancelled` through the listener set below.
        setCancelable(true)
        setCanceledOnTouchOutside(false)
        setOnCancelListener {
            captchaCallback.onCaptchaCancelled()
        }

        webView = findViewById(R.id.webview)
    }
}
