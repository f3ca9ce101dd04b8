/*
 * Hosts a Tencent X5 WebView that opens the configured URL with app version and channel added as
 * query parameters. It reports page start, resource, finish and error events to
 * WebViewPerformanceHandler. onCreate configures the settings, gives JsBridge a
 * SystemWebViewController over the same view, installs the client and only then loads the page.
 * The hardware back key replays the on-screen back button's click, so both follow the same
 * closeOnBack, history and handler rules. Lifecycle callbacks are forwarded to both the handler
 * and the WebView.
 */
package com.liulishuo.sprout.web

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import com.liulishuo.lingoweb.JsBridge
import com.liulishuo.lingoweb.utils.WebUtil
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.UserAgentUtil
import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.liulishuo.thanos.webview.WebViewPerformanceHandler
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.liulishuo.thanos.webview.ThanosX5ValueCallBackImp

class WebActivityX5 : BaseWebActivity() {

    override fun getLayoutId(): Int = R.layout.activity_x5_web

    /**
     * The page lifecycle and error callbacks record their metric first and then call super, so the
     * default X5 behaviour still runs.
     */
    private val webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            WebViewPerformanceHandler.onPageStart(url)
            WebViewPerformanceHandler.setWebViewKernelDescription("Android X5WebView")
            super.onPageStarted(view, url, favicon)
        }

        override fun onLoadResource(view: WebView, url: String?) {
            WebViewPerformanceHandler.onContentArriving()
            super.onLoadResource(view, url)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // The script returns a JSON array of resource entries, paint entries and navigation
            // timing only when the Performance API exists; otherwise it evaluates to undefined.
            // The result goes to a ThanosX5ValueCallBackImp built with this page's url.
            view.evaluateJavascript("if(window.performance && window.performance.timing && window.performance.getEntriesByType){JSON.stringify([window.performance.getEntriesByType('resource'),window.performance.getEntriesByType('paint'), window.performance.timing])}", ThanosX5ValueCallBackImp(url))
            super.onPageFinished(view, url)
        }

        // All error kinds share one onPageError signature: network errors pass errorCode and
        // description, HTTP errors pass status code and reason phrase, and SSL errors pass
        // primaryError.
        override fun onReceivedError(web: WebView, request: WebResourceRequest, error: WebResourceError) {
            WebViewPerformanceHandler.onPageError(error.errorCode, error.description.toString())
            super.onReceivedError(web, request, error)
        }

        override fun onReceivedHttpError(web: WebView, request: WebResourceRequest, error: WebResourceResponse) {
            WebViewPerformanceHandler.onPageError(error.statusCode, error.reasonPhrase)
            super.onReceivedHttpError(web, request, error)
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError) {
            WebViewPerformanceHandler.onPageError(error.primaryError, error.toString())
            super.onReceivedSslError(view, handler, error)
        }

        override fun onReceivedError(web: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            WebViewPerformanceHandler.onPageError(errorCode, description)
            super.onReceivedError(web, errorCode, description, failingUrl)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // 所有页面都交给 WebView 自己加载
            return false
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            // A non-null response from the resource manager replaces the network load; null falls
            // through to the default handling.
            return webResourceManager.interceptX5Request(view, request) ?: super.shouldInterceptRequest(view, request)
        }
    }

    override fun openUrl(url: String) {
        val webView = findViewById<WebView>(R.id.x5_webview)
        // The URL is handed to the JSHookAop hook before the real load, in the same order onCreate
        // uses.
        JSHookAop.loadUrl(webView, url)
        webView.loadUrl(url)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Wide viewport with overview mode fits the page to the screen width, and textZoom 100
        // keeps text at its authored size whatever the system font scale.
        findViewById<WebView>(R.id.x5_webview).settings.apply {
            setCacheMode(WebSettings.LOAD_DEFAULT)
            setJavaScriptEnabled(true)
            setDomStorageEnabled(true)
            setLoadWithOverviewMode(true)
            setUseWideViewPort(true)
            setSupportZoom(false)
            // Applied only from API 17 up, letting media start without a tap.
            if (SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                setMediaPlaybackRequiresUserGesture(false)
            }
            setTextZoom(100)
        }

        jsBridge.setWebViewController(SystemWebViewController(findViewById(R.id.x5_webview)))

        if (SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging is enabled only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        }

        val url = WebUtil.appendQueryParameters(
            config.url,
            mapOf(
                "appVersion" to UserAgentUtil.getVersionName(this),
                "channel" to Config.getChannel(this@WebActivityX5)
            )
        )

        findViewById<WebView>(R.id.x5_webview).apply {
            setWebViewClient(this@WebActivityX5.webViewClient)
            JSHookAop.loadUrl(this, url)
            loadUrl(url)
        }

        // With closeOnBack the activity finishes and notifies handler.onBack, ignoring its result.
        // Otherwise WebView history is popped first; with no history, handler.onBack decides, and
        // a false return finishes the activity. Both trackers record the click on every branch.
        findViewById<ImageView>(R.id.back_view).setOnClickListener {
            if (closeOnBack) {
                finish()
                handler.onBack()
            } else {
                if (findViewById<WebView>(R.id.x5_webview).canGoBack()
                ) {
                    findViewById<WebView>(R.id.x5_webview).goBack()
                } else {
                    if (!handler.onBack()) {
                        finish()
                    }
                }
            }
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    /**
     * Adapter that lets JsBridge drive the X5 view: each method forwards to the view or its
     * settings.
     */
    class SystemWebViewController(private val webView: WebView) : JsBridge.WebViewController {

        override fun setJavaScriptEnabled(flag: Boolean) {
            webView.settings.setJavaScriptEnabled(flag)
        }

        @SuppressLint("JavascriptInterface")
        override fun addJavascriptInterface(obj: Any, name: String) {
            webView.addJavascriptInterface(obj, name)
        }

        override fun appendUserAgent(additionalUserAgent: String) {
            // Joins with one space, so base "X" plus extra "Y" becomes "X Y"; each call appends
            // again.
            val newUserAgent = String.format(
                "%s %s",
                webView.settings.userAgentString,
                additionalUserAgent
            )
            webView.settings.userAgentString = newUserAgent
        }

        override fun evaluateJavascript(script: String) {
            // From KitKat the script runs with no result callback; before that it is wrapped as,
            // e.g., "a()" to "javascript:(function(){a()}())" and loaded as a URL. Failures are
            // logged and sent to CrashReport, not thrown back to the bridge.
            try {
                if (SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(script, null)
                } else {
                    val jsCode = String.format("javascript:(function(){%s}())", script)
                    JSHookAop.loadUrl(webView,jsCode)
                    webView.loadUrl(jsCode)
                }
            } catch (e: Exception) {
                SproutLog.e("WebActivityX5", "evaluateJavascript Exception", e)
                CrashReport.postCatchedException(e)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the key, so only the button's listener decides what back does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            findViewById<ImageView>(R.id.back_view).performClick()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun enableErrorPage(enable: Boolean) {

    }

    override fun setkeepLight(keepOn: Boolean) {
        findViewById<WebView>(R.id.x5_webview).setKeepScreenOn(keepOn)
    }

    override fun onStart() {
        super.onStart()
        handler.onStart()
    }

    /**
     * The handler is resumed before the WebView, and in onPause it is paused before the WebView
     * too.
     */
    override fun onResume() {
        super.onResume()
        handler.onResume()
        findViewById<WebView>(R.id.x5_webview).onResume()
    }

    override fun onPause() {
        super.onPause()
        handler.onPause()
        findViewById<WebView>(R.id.x5_webview).onPause()
    }

    override fun onDestroy() {
        // The handler is notified through onBack before the WebView is destroyed.
        super.onDestroy()
        handler.onBack()
        findViewById<WebView>(R.id.x5_webview).destroy()
    }
}
