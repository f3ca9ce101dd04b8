/*
 * Starts a payment through either the Alipay or the WeChat Pay library and reports the result to
 * the one OnPayResultListener given at creation. Each pay method fills the library's order-info
 * object and passes an IPayCallback. That callback maps fail, success and cancel onto onFailed,
 * onSuccess and onCancel, and skips the call when the listener is null. One PayUtil can run
 * several payments, and all of them report to the same listener.
 */
package com.liulishuo.sprout.utils;

import android.app.Activity;

import com.liulishuo.lingopay.library.alipay.AliPay;
import com.liulishuo.lingopay.library.alipay.AliPayInfoImpl;
import com.liulishuo.lingopay.library.base.IPayCallback;
import com.liulishuo.lingopay.library.wechatpay.WechatPay;
import com.liulishuo.lingopay.library.wechatpay.WechatPayInfoImpl;
import com.liulishuo.sprout.web.mvp.WebApi;

public class PayUtil {

    private OnPayResultListener mListener;

    private PayUtil(OnPayResultListener in) {
        mListener = in;
    }

    /**
     * The listener may be null, in which case results are dropped.
     */
    public static PayUtil create(OnPayResultListener i) {
        return new PayUtil(i);
    }


    public void payWithAlipay(Activity activity, String url) {
        AliPay aliPay = new AliPay();
        AliPayInfoImpl aliPayInfo = new AliPayInfoImpl();
        // The whole string is passed through as the signed order parameters; nothing here parses
        // or checks it.
        aliPayInfo.setSignedParams(url);
        aliPay.pay(activity, aliPayInfo, new IPayCallback() {
            @Override
            public void fail(Object o) {
                // Expects the library to report failures as a String; any other type throws
                // ClassCastException here.
                handleFailure((String) o);
            }

            @Override
            public void success() {
                if (mListener != null) {
                    mListener.onSuccess();
                }
            }

            @Override
            public void cancel() {
                if (mListener != null) {
                    mListener.onCancel();
                }
            }

            private void handleFailure(String msg) {
                if (mListener != null) {
                    mListener.onFailed(msg);
                }
            }
        });
    }

    public void payWithWechat(Activity activity, WebApi.WeChatPayResponse response) {
        WechatPay wechatPay = WechatPay.create(activity, "YOUR_WECHAT_APP_ID");
        WechatPayInfoImpl wechatPayInfo = new WechatPayInfoImpl();
        // Copies each field of the WebApi order response one-to-one into the library's request
        // object.
        wechatPayInfo.setAppid(response.getAppid());
        wechatPayInfo.setNoncestr(response.getNoncestr());
        wechatPayInfo.setPackageValue(response.getPackageValue());
        wechatPayInfo.setSign(response.getSign());
        wechatPayInfo.setTimestamp(response.getTimestamp());
        wechatPayInfo.setPartnerid(response.getPartnerid());
        wechatPayInfo.setPrepayid(response.getPrepayid());
        wechatPay.pay(activity, wechatPayInfo, new IPayCallback() {
            @Override
            public void fail(Object o) {
                handleFailure((String) o);
            }

            @Override
            public void success() {
                if (mListener != null) {
                    mListener.onSuccess();
                }
            }

            @Override
            public void cancel() {
                if (mListener != null) {
                    mListener.onCancel();
                }
            }

            private void handleFailure(String msg) {
                if (mListener != null) {
                    mListener.onFailed(msg);
                }
            }
        });
    }

    public interface OnPayResultListener {
        void onSuccess();

        void onFailed(String msg);

        void onCancel();
    }
}
