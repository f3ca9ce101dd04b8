/*
 * Shows a single page in a WebView, loading the URL passed in the "url" extra, with a back button
 * that closes the screen. Each lifecycle step is reported to ThanosActivityLifeCycle with a
 * microsecond timestamp and the same per-instance page id. Clicks and new intents are passed to
 * the Sensors data helpers.
 */
package com.liulishuo.sprout.launcher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import com.liulishuo.sprout.R
import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.liulishuo.thanossdk.ThanosActivityLifeCycle
import com.liulishuo.thanossdk.utils.TimeUtils
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop
import java.util.UUID

class SimpleWebActivity : Activity() {
    /**
     * Set once in onCreate as "<local class name>#<hashCode>#<random UUID>", so separate instances
     * of this screen get different ids. Reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var thanos_random_page_id_activity_sakurajiang: String;
    override fun onCreate(savedInstanceState: Bundle?) {
        this.thanos_random_page_id_activity_sakurajiang =
            "" + getLocalClassName() + "#" + hashCode() + "#" + UUID.randomUUID().toString()
        // Created is dispatched before super.onCreate. The id must already be set here, because
        // every later dispatch reuses it.
        ThanosActivityLifeCycle.dispatchActivityCreated(
            this,
            TimeUtils.currentTimeMicros(),
            this.thanos_random_page_id_activity_sakurajiang
        );
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_web)
        findViewById<ImageView>(R.id.back_view).setOnClickListener(object : View.OnClickListener {
            @SensorsDataInstrumented
            override fun onClick(view: View) {
                finish()
                HookActionEvent.trackViewClick(view);
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        })
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing
        // links to another app.
        findViewById<WebView>(R.id.native_webview).setWebViewClient(WebViewClient())
        findViewById<WebView>(R.id.native_webview).setWebChromeClient(WebChromeClient())
        // Without the extra nothing is loaded and the page stays blank.
        intent.getStringExtra("url")?.let { url ->
            JSHookAop.loadUrl(findViewById<WebView>(R.id.native_webview), url);
            findViewById<WebView>(R.id.native_webview).loadUrl(url)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ThanosActivityLifeCycle.dispatchActivityDestroyed(
            this,
            TimeUtils.currentTimeMicros(),
            this.thanos_random_page_id_activity_sakurajiang
        );
    }

    @SensorsDataInstrumented
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        PushAutoTrackHelper.onNewIntent(this, intent);
    }

    override fun onPause() {
        super.onPause()
        ThanosActivityLifeCycle.dispatchActivityPaused(
            this,
            TimeUtils.currentTimeMicros(),
            this.thanos_random_page_id_activity_sakurajiang
        );
    }

    override fun onRestart() {
        // A restart is reported as a start, and unlike the other steps it is sent before the super
        // call.
        ThanosActivityLifeCycle.dispatchActivityStarted(
            this,
            TimeUtils.currentTimeMicros(),
            this.thanos_random_page_id_activity_sakurajiang
        );
        super.onRestart()
    }

    override fun onResume() {
        super.onResume()
        ThanosActivityLifeCycle.dispatchActivityResumed(
            this,
            TimeUtils.currentTimeMicros(),
            this.thanos_random_page_id_activity_sakurajiang
        );
    }

    override fun onStop() {
        super.onStop()
        ThanosActivityLifeCycle.dispatchActivityStopped(
            this,
            TimeUtils.currentTimeMicros(),
            this.thanos_random_page_id_activity_sakurajiang
        );
    }
}
