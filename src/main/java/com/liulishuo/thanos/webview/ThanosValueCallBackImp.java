package com.liulishuo.thanos.webview;

import android.webkit.ValueCallback;

import com.liulishuo.thanossdk.utils.TimeUtils;

public class ThanosValueCallBackImp implements ValueCallback<String> {

    private String url;

    public ThanosValueCallBackImp(String url){
        this.url = url;
    }

    @Override
    public void onReceiveValue(String value) {
        // evaluateJavascript delivers the script's result as a JSON string; null is passed on.
        reportValue(value);
    }

    public void reportValue(String value){
        WebViewPerformanceHandler.INSTANCE.onPageFinish(TimeUtils.INSTANCE.currentTimeMicros(), url, value);
    }
}
