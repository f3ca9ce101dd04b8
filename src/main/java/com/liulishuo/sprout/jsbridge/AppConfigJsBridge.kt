/*
 * Exposes config lookups and AIX setup to JavaScript through @JsMethod entry points. Each config
 * call logs its param and passes it to AppConfigInfo with a fresh AppConfigCallBack wrapping the
 * JS callback. That wrapper turns the plain result into a JsonObject handed to callback.success.
 * initAixEnvironment instead maps the requested SDK name to an AIXManager support mode, starts
 * AIXManager.init, and reports success or failure once init finishes or times out.
 */
package com.liulishuo.sprout.jsbridge

import android.annotation.SuppressLint
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.aix.AIXManager
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.SproutLog
import java.util.concurrent.TimeUnit

class AppConfigJsBridge(private val appConfig: AppConfigInfo) : BaseSproutJsBridge() {

    @JsMethod("getAppConfig")
    fun getAppConfig(param: AppConfigParam, callback: Callback) {
        SproutLog.d("AppConfigJsBridge", "getAppConfig param = $param")
        appConfig.getAppConfig(param, AppConfigCallBack(callback))
    }

    @JsMethod("getWebRouteConfig")
    fun getWebRouteConfig(param: WebRouteConfigParam, callback: Callback) {
        SproutLog.d("AppConfigJsBridge", "getWebRouteConfig param = $param")
        appConfig.getWebRouteConfig(param, AppConfigCallBack(callback))
    }

    @JsMethod("getApiConfig")
    fun getApiConfig(param: ApiConfigParam, callback: Callback) {
        SproutLog.d("AppConfigJsBridge", "getApiConfig param = $param")
        appConfig.getApiConfig(param, AppConfigCallBack(callback))
    }

    @JsMethod("initAixEnvironment")
    @SuppressLint("CheckResult")
    fun initAixEnvironment(env: AixEnvironment, callback: Callback) {
        SproutLog.i("initAixEnvironment", env.aixSdk + Thread.currentThread())
        SensorsEventHelper
            .createSensorEvent("aixSelectChannel")
            .addString("channel", env.aixSdk)
            .track()
        // Three zego names map to the same ZeGo mode. Any other name throws from the bridge method
        // before init runs and before the callback is touched, though the tracking event above has
        // already been sent.
        val aixSupport = when (env.aixSdk) {
            "local" -> AIXManager.AIXSupport.Local
            "zego" -> AIXManager.AIXSupport.ZeGo
            "zego2" -> AIXManager.AIXSupport.ZeGo
            "zego-test" -> AIXManager.AIXSupport.ZeGo
            else -> throw Exception("params error ${env.aixSdk}")
        }
        val support = AIXManager.init(
            aixSupport,
            SproutApplication.instance
        )
        // If init has not finished within 10 seconds, the timeout fails the stream and the error
        // branch reports failure to JS; the subscription returned by subscribe is discarded, which
        // the CheckResult suppression allows.
        support.timeout(10, TimeUnit.SECONDS)
            .subscribe({
                SproutLog.i("initAixEnvironment", "success")
                callback.success()
            }, {
                SproutLog.e("initAixEnvironment", "error", it)
                // Every failure, whether a timeout or an init error, reaches JS with the same
                // errorCode 10000; the cause only goes to the log.
                callback.fail(JsonObject().apply {
                    addProperty("errorCode", 10000)
                })
            })
    }

    /**
     * Adapts IAppConfig result callbacks to the bridge Callback; each method always reports
     * success, so a missing config value shows up as an empty or null field rather than a failure.
     */
    class AppConfigCallBack(private val callback: Callback) : IAppConfig.AppConfigCallBack {
        override fun onConfigResult(valueSpec: JsonElement?, general: JsonElement?) {
            SproutLog.d("AppConfigJsBridge", "AppConfigCallBack: valueSpec = $valueSpec general= $general")
            val result = JsonObject()
            // Gson's JsonObject.add stores a null element as JsonNull, so both keys are present in
            // the result even when a lookup returns nothing.
            result.add("valueSpec", valueSpec)
            result.add("general", general)
            callback.success(result)
        }

        override fun onWebRouteConfig(route: String) {
            SproutLog.d("AppConfigJsBridge", "WebRouteConfigCallBack: route = $route")
            val result = JsonObject()
            result.addProperty("route", route)
            callback.success(result)
        }

        override fun onApiConfig(address: String) {
            SproutLog.d("AppConfigJsBridge", "ApiConfigCallBack: address = $address")
            val result = JsonObject()
            result.addProperty("address", address)
            callback.success(result)
        }
    }
}
