/*
 * Hosts a web page in the system WebView, wired to the shared JS bridge, performance reporting and
 * a native error page. onCreate configures the view and bridge, builds the start url with version
 * and channel query parameters, installs a WebViewClient and only then starts loading. Load
 * failures on non-CDN hosts can show noDataSuit; errorPageEnabled and enableErrorPage decide
 * whether it appears. Hardware back and the top-bar back button share one path. Lifecycle
 * callbacks forward to handler and pause or resume the WebView.
 */
package com.liulishuo.sprout.web

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi

import com.liulishuo.lingoweb.JsBridge
import com.liulishuo.lingoweb.utils.WebUtil
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.UserAgentUtil
import com.liulishuo.thanos.webview.WebViewPerformanceHandler

import kotlinx.android.synthetic.main.activity_native_web.*

import com.liulishuo.thanos.webview.ThanosValueCallBackImp

class WebActivityNative : BaseWebActivity() {

  var errorPageEnabled = true

  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    // Hardware back runs the top-bar button's click listener, so both follow the same closeOnBack
    // and history rules.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      back_view.performClick()
      return true
    }
    return super.onKeyDown(keyCode, event)
  }

  override fun openUrl(url: String) {
    native_webview.loadUrl(url)
  }

  override fun onCreate(savedInstanceState: Bundle?) {

    super.onCreate(savedInstanceState)
    WebUtil.setupWebView(native_webview)
    native_webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

    // The overridden append adds the given user-agent part plus "Channel/<channel>" to the
    // WebView's existing user-agent string.
    val systemController = object : JsBridge.SystemWebViewController(native_webview) {
      override fun appendUserAgentChannel(userAgent: String?) {
        native_webview.settings.userAgentString =
            native_webview.settings.userAgentString + " " + userAgent + " Channel/" + Config.getChannel(this@WebActivityNative)
      }
    }
    jsBridge.setWebViewController(systemController)
    // Remote debugging of web contents is turned on only when the app is built debuggable.
    WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

    val url = WebUtil.appendQueryParams(config.url,
        mapOf(
            "appVersion" to UserAgentUtil.getVersionName(this),
            "channel" to Config.getChannel(this)
        )
    )

    if (config.isFullScreen) {
      web_topbar.visibility = View.GONE
    }

    // The bridge is prepared before the WebViewClient is installed and before the first loadUrl.
    prepareWebJsBridge(overlay, url, systemController)

    native_webview.webViewClient = object : WebViewClient() {

      override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        WebViewPerformanceHandler.onPageStart(url)
        WebViewPerformanceHandler.setWebViewKernelDescription("Android WebKit WebView")
        super.onPageStarted(view, url, favicon)
      }

      override fun onLoadResource(view: WebView?, url: String?) {
        WebViewPerformanceHandler.onContentArriving()
        super.onLoadResource(view, url)
      }

      override fun onPageFinished(view: WebView?, url: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          // The script yields a JSON array of resource entries, paint entries and navigation
          // timing; if the Performance API is missing it yields nothing. ThanosValueCallBackImp
          // receives the result together with the page url.
          view?.evaluateJavascript(
              "if(window.performance && window.performance.timing && window.performance.getEntriesByType){JSON.stringify([window.performance.getEntriesByType('resource'),window.performance.getEntriesByType('paint'), window.performance.timing])}",
              ThanosValueCallBackImp(url)
          )
        }
        super.onPageFinished(view, url)
      }

      override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              // HTTP error statuses are only reported here and never bring up the error page.
              WebViewPerformanceHandler.onPageError(response?.statusCode, response?.reasonPhrase)
          }
          super.onReceivedHttpError(view, request, response)
      }

      // Errors from CDN hosts don't bring up the error page; urls that can't be parsed count as non-CDN.
      fun isNotCdnHost(url: String?): Boolean {
        return runCatching {
          // A null or unparsable url makes parse or the non-null assertion throw, and the default
          // true applies. The match is a substring test: host "img.cdn.example.com" gives false,
          // so no error page.
          Uri.parse(url).host!!.contains("cdn").not()
        }.getOrDefault(true)
      }

      @RequiresApi(Build.VERSION_CODES.M)
      override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          WebViewPerformanceHandler.onPageError(error!!.errorCode, error.description.toString())
        }
        SproutLog.d(
            "WebViewLoadError",
            "errorCode = ${error!!.errorCode} ,,, description = ${error.description} request ${request?.url}"
        )
        if (isNotCdnHost(request?.url?.toString())) {
          // showErrorView is still called when the page is disabled, so the refresh listener is
          // set even while noDataSuit stays hidden.
          if (errorPageEnabled) {
            noDataSuit.visibility = View.VISIBLE
          }
          showErrorView()
        }
      }

      // Older callback that only receives an error code and url; it follows the same CDN and
      // error-page rules as the request-based version.
      override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        WebViewPerformanceHandler.onPageError(errorCode, description)
        SproutLog.d(
            "WebViewLoadError",
            "errorCode = $errorCode ,,, description = $description request $failingUrl"
        )
        if (isNotCdnHost(failingUrl)) {
          if (errorPageEnabled) {
            noDataSuit.visibility = View.VISIBLE
          }
          showErrorView()
        }
      }

      override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        WebViewPerformanceHandler.onPageError(error!!.primaryError, error.toString())
        // Cancelling rejects the certificate and stops that load; the error is only reported, not
        // shown on the error page.
        handler?.cancel()
      }

      override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        SproutLog.d(TAG, "url = ${request?.url}")

        // weixin:// links are handed to an external app
        if (request?.url?.scheme == "weixin") {
          kotlin.runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, request.url).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
          }.onFailure {
            SproutLog.e(TAG, "no app handle it ${request.url}")
          }
          // Returning true keeps the WebView from loading the weixin url itself, even when no app
          // could handle it. Every other url returns false and loads normally.
          return true
        } else {
          return false
        }
      }

      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // A response from webResourceManager is served in place of the network; null falls through
        // to the default handling.
        return webResourceManager.shouldInterceptRequest(view, request) ?: super.shouldInterceptRequest(view, request)
      }
    }

    native_webview.loadUrl(url)

    back_view.setOnClickListener {
      // With closeOnBack the activity finishes and handler.onBack's result is ignored. Otherwise
      // page history comes first, and the activity finishes only when handler.onBack returns
      // false.
      if (closeOnBack) {
        finish()
        handler.onBack()
      } else {
        if (native_webview.canGoBack()) {
          native_webview.goBack()
        } else {
          if (!handler.onBack()) {
            finish()
          }
        }
      }
    }
    // The error page starts hidden; only load errors make it visible.
    noDataSuit.visibility = View.GONE
  }

  override fun enableErrorPage(enabled: Boolean) {
    // Hides any error page already showing; the new flag applies only to later errors.
    noDataSuit.visibility = View.GONE
    errorPageEnabled = enabled
  }

  override fun setkeepLight(keepLight: Boolean) {
    native_webview.keepScreenOn = keepLight
  }

  // Lets the refresh button hide the error page and reload.
  fun showErrorView() {
    // Skips wiring the refresh button once the activity is finishing.
    if (isFinishing) {
      return
    }
    tv_refresh.setOnClickListener {
      noDataSuit.visibility = View.GONE
      native_webview.reload()
    }
  }

  override fun onStart() {
    super.onStart()
    handler.onStart()
  }

  override fun onResume() {
    super.onResume()
    handler.onResume()
    native_webview.onResume()
    // resumeTimers and pauseTimers act on all WebViews in the process, not just this one.
    native_webview.resumeTimers()
  }

  override fun onPause() {
    super.onPause()
    handler.onPause()
    native_webview.onPause()
    native_webview.pauseTimers()
  }

  override fun onDestroy() {
    super.onDestroy()
    // The WebView is destroyed after the base class's own teardown.
    native_webview.destroy()
  }

  override fun getLayoutId(): Int {
    return R.layout.activity_native_web
  }

  companion object {
    private const val TAG = "WebActivityNative"
  }
}
