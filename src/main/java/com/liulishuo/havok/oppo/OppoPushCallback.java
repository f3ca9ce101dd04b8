/*
 * Base PushCallback whose overrides either do nothing or write a debug log. For the logging
 * overrides, code 0 logs a success line and any other code logs that code. OppoHavokBridge
 * subclasses it and overrides i(int, String) to handle the registration result, so every callback
 * it does not override falls back to the behaviour here.
 */
package com.liulishuo.havok.oppo;

import com.coloros.mcssdk.callback.PushCallback;
import com.coloros.mcssdk.mode.SubscribeResult;
import com.liulishuo.havok.HavokLog;

import java.util.List;

public class OppoPushCallback implements PushCallback {

    private static final String TAG = "OppoPushCallBack";

    @Override
    public void al(int code, int status) {

    }

    @Override
    public void ak(int code, int status) {
        if (0 == code) {
            HavokLog.debug(TAG, "onGetPushStatus Success ");
        } else {
            HavokLog.debug(TAG, "onGetPushStatus errorCode : " + code);
        }
    }

    @Override
    public void i(int code, String registerId) {

    }

    @Override
    public void j(int code, String message) {

    }

    @Override
    public void fz(int code) {

    }

    @Override
    public void e(int code, List<SubscribeResult> results) {
        if (0 == code) {
            HavokLog.debug(TAG, "onSetUserAccounts Success ");
        } else {
            HavokLog.debug(TAG, "onSetUserAccounts errorCode : " + code);
        }
    }

    @Override
    public void f(int code, List<SubscribeResult> results) {

    }

    @Override
    public void g(int code, List<SubscribeResult> results) {

    }

    @Override
    public void b(int code, List<SubscribeResult> results) {
        if (0 == code) {
            HavokLog.debug(TAG, "onGetAliases Success ");
        } else {
            HavokLog.debug(TAG, "onGetAliases errorCode : " + code);
        }
    }

    @Override
    public void c(int code, List<SubscribeResult> results) {
        if (0 == code) {
            HavokLog.debug(TAG, "onSetAliases Success ");
        } else {
            HavokLog.debug(TAG, "onSetAliases errorCode : " + code);
        }
    }

    @Override
    public void d(int code, List<SubscribeResult> results) {
        if (0 == code) {
            HavokLog.debug(TAG, "onUnsetAliases Success ");
        } else {
            HavokLog.debug(TAG, "onUnsetAliases errorCode : " + code);
        }
    }

    @Override
    public void h(int code, List<SubscribeResult> results) {
        if (0 == code) {
            HavokLog.debug(TAG, "onSetTags Success ");
        } else {
            HavokLog.debug(TAG, "onSetTags errorCode : " + code);
        }
    }

    @Override
    public void i(int code, List<SubscribeResult> results) {
        if (0 == code) {
            HavokLog.debug(TAG, "onUnsetTags Success ");
        } else {
            HavokLog.debug(TAG, "onUnsetTags errorCode : " + code);
        }
    }

    @Override
    public void j(int code, List<SubscribeResult> results) {
        if (0 == code) {
            HavokLog.debug(TAG, "onGetTags Success ");
        } else {
            HavokLog.debug(TAG, "onGetTags errorCode : " + code);
        }
    }
}
