package com.liulishuo.thanos.webview;

import com.liulishuo.thanossdk.utils.TimeUtils;
import com.tencent.smtt.sdk.ValueCallback;

public class ThanosX5ValueCallBackImp implements ValueCallback<String> {

    private String url;

    public ThanosX5ValueCallBackImp(String url){
        this.url = url;
    }

    @Override
    public void onReceiveValue(String value) {
        // X5's evaluateJavascript delivers the script's result as a JSON string; null reaches
        // reportValue.
        reportValue(value);
    }

    public void reportValue(String value){
        // The finish time is when this value arrives.
        WebViewPerformanceHandler.INSTANCE.onPageFinish(TimeUtils.INSTANCE.currentTimeMicros(), url, value);
    }
}
