package unnamed;

import android.webkit.ValueCallback;

import com.liulishuo.thanos.webview.WebViewPerformanceHandler;
import com.liulishuo.thanossdk.utils.TimeUtils;

public class ThanosValueCallBackImp implements android.webkit.ValueCallback {

    private String url;

    public ThanosValueCallBackImp(String url){
        this.url = url;
    }

    @Override
    public void onReceiveValue(Object value) {
        // Raw type: a non-String value throws ClassCastException here, while null is passed on.
        reportValue((String)value);
    }

    public void reportValue(String value){
        WebViewPerformanceHandler.INSTANCE.onPageFinish(TimeUtils.INSTANCE.now(), url, value);
    }
}
