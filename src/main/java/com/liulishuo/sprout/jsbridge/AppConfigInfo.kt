/*
 * Answers the three IAppConfig queries by reading values from SproutAppConfig and passing each
 * result straight to the matching callback method on the caller's thread.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.utils.SproutAppConfig

class AppConfigInfo : IAppConfig {
    override fun getAppConfig(param: AppConfigParam, callback: IAppConfig.AppConfigCallBack) {
        // A null or empty key skips the lookup and reports a null valueSpec, but the "general"
        // section is always fetched and reported with it.
        val valueSpec = if (param.key.isNullOrEmpty()) null else SproutAppConfig.getGameConfig(param.key!!)
        val general = SproutAppConfig.getGameConfig("general")
        callback.onConfigResult(valueSpec, general)
    }

    override fun getWebRouteConfig(param: WebRouteConfigParam, callback: IAppConfig.AppConfigCallBack) {
        val values = SproutAppConfig.jsonObjectToMap(param.params)
        val route = SproutAppConfig.getConfigString(param.key, values)
        callback.onWebRouteConfig(route)
    }

    override fun getApiConfig(param: ApiConfigParam, callback: IAppConfig.AppConfigCallBack) {
        val address = SproutAppConfig.getConfigText(param.key)
        callback.onApiConfig(address)
    }
}
