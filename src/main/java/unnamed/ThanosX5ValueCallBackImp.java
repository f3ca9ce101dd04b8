package unnamed;

import com.liulishuo.thanos.webview.WebViewPerformanceHandler;
import com.liulishuo.thanossdk.utils.TimeUtils;
import com.tencent.smtt.sdk.ValueCallback;

public class ThanosX5ValueCallBackImp implements com.tencent.smtt.sdk.ValueCallback {

    private String url;

    public ThanosX5ValueCallBackImp(String url){
        this.url = url;
    }

    @Override
    public void onReceiveValue(Object value) {
        // Raw X5 ValueCallback: a non-String value throws ClassCastException; null reaches
        // reportValue.
        reportValue((String)value);
    }

    public void reportValue(String value){
        // The finish time is when this value arrives.
        WebViewPerformanceHandler.INSTANCE.onPageFinish(TimeUtils.INSTANCE.now(), url, value);
    }
}
