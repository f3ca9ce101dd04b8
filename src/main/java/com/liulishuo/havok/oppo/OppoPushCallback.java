package com.liulishuo.havok.oppo;

import com.coloros.mcssdk.callback.PushCallback;
import com.coloros.mcssdk.mode.SubscribeResult;
import com.liulishuo.havok.HavokLog;

import java.util.List;

/**
 * Base callback whose bodies are empty or only log. OppoHavokBridge subclasses it and overrides
 * only i(int, String).
 */
public class OppoPushCallback implements PushCallback {

    private static final String TAG = "OppoPushCallBack";

    @Override
    public void al(int i, int i1) {

    }

    /**
     * In the logging bodies here, a first argument of 0 is logged as success and any other value
     * is logged as the error code.
     */
    @Override
    public void ak(int i, int i1) {
        if (0 == i) {
            HavokLog.debug(TAG, "onGetPushStatus Success ");
        } else {
            HavokLog.debug(TAG, "onGetPushStatus errorCode : " + i);
        }
    }

    @Override
    public void i(int i, String s) {

    }

    @Override
    public void j(int i, String s) {

    }

    @Override
    public void fz(int i) {

    }

    @Override
    public void e(int i, List<SubscribeResult> list) {
        if (0 == i) {
            HavokLog.debug(TAG, "onSetUserAccounts Success ");
        } else {
            HavokLog.debug(TAG, "onSetUserAccounts errorCode : " + i);
        }
    }

    /**
     * Empty bodies like this drop the result silently, so a subclass must override them to see it.
     */
    @Override
    public void f(int i, List<SubscribeResult> list) {

    }

    @Override
    public void g(int i, List<SubscribeResult> list) {

    }

    @Override
    public void b(int i, List<SubscribeResult> list) {
        if (0 == i) {
            HavokLog.debug(TAG, "onGetAliases Success ");
        } else {
            HavokLog.debug(TAG, "onGetAliases errorCode : " + i);
        }
    }

    @Override
    public void c(int i, List<SubscribeResult> list) {
        if (0 == i) {
            HavokLog.debug(TAG, "onSetAliases Success ");
        } else {
            HavokLog.debug(TAG, "onSetAliases errorCode : " + i);
        }
    }

    @Override
    public void d(int i, List<SubscribeResult> list) {
        if (0 == i) {
            HavokLog.debug(TAG, "onUnsetAliases Success ");
        } else {
            HavokLog.debug(TAG, "onUnsetAliases errorCode : " + i);
        }
    }

    @Override
    public void h(int i, List<SubscribeResult> list) {
        if (0 == i) {
            HavokLog.debug(TAG, "onSetTags Success ");
        } else {
            HavokLog.debug(TAG, "onSetTags errorCode : " + i);
        }
    }

    /**
     * This overload takes a List, unlike the empty i(int, String) that OppoHavokBridge overrides.
     */
    @Override
    public void i(int i, List<SubscribeResult> list) {
        if (0 == i) {
            HavokLog.debug(TAG, "onUnsetTags Success ");
        } else {
            HavokLog.debug(TAG, "onUnsetTags errorCode : " + i);
        }
    }

    @Override
    public void j(int i, List<SubscribeResult> list) {
        if (0 == i) {
            HavokLog.debug(TAG, "onGetTags Success ");
        } else {
            HavokLog.debug(TAG, "onGetTags errorCode : " + i);
        }
    }
}
