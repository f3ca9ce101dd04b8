/*
 * Exposes app configuration lookups to Flutter on the channel named in the annotation.
 * get_app_config returns the raw config value through the callback, wrapped in
 * AppConfigDataCallBack. get_web_app_config returns the string from
 * SproutAppConfig.getConfigString in a map under the single key "value".
 */
package com.liulishuo.sprout.flutter.channels

import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.SproutLog

@FlutterBridge(name = "com.liulishuo.sprout.app_config")
class FlutterAppConfigBridge : BaseFlutterBridge() {

    data class AppConfigParams(val key: String) : SPKeepable
    data class AppConfigDataCallBack(val value: Any) : SPKeepable

    @FlutterMethod(name = "get_app_config")
    fun onCall(param: AppConfigParams, methodCallback: FlutterMethodCallback) {
        methodCallback.onSuccess(AppConfigDataCallBack(SproutAppConfig.getConfigValue(param.key)))
    }

    data class WebAppConfigParams(val key: String, val params: Map<String, String>?) : SPKeepable

    @FlutterMethod(name = "get_web_app_config")
    fun getWebConfig(params: WebAppConfigParams): Map<String, String> {
        SproutLog.d("FlutterAppConfigBridge", "params : $params")
        // params may be null and is passed to getConfigString unchanged.
        val value = SproutAppConfig.getConfigString(params.key, params.params)
        return mapOf(
            "value" to value
        )
    }
}
