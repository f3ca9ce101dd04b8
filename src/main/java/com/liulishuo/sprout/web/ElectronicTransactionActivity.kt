package com.liulishuo.sprout.web

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.SproutAppConfig

/**
 * The electronic transaction agreement that the payment chooser links to: the agreement page
 * from the remote config ([SproutAppConfig.Route.getElecAgreementUrl]) in a WebView, with a back
 * button that closes it.
 */
class ElectronicTransactionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_web)
        findViewById<View>(R.id.back_view).setOnClickListener { finish() }
        findViewById<WebView>(R.id.native_webview).apply {
            // Links inside the agreement stay in this WebView.
            webViewClient = WebViewClient()
            loadUrl(SproutAppConfig.Route.getElecAgreementUrl())
        }
    }
}
