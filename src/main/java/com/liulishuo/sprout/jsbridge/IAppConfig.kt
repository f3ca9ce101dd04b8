/*
 * Declares three remote configuration lookups that all answer through one AppConfigCallBack.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonElement

interface IAppConfig {

    /**
     * <p>获取App的远程配置</p>
     */
    fun getAppConfig(configParam: AppConfigParam, callBack: AppConfigCallBack)

    /**
     * <p>获取Api的远程配置</p>
     */
    fun getApiConfig(configParam: ApiConfigParam, callBack: AppConfigCallBack)

    /**
     * <p>获取Web路由的远程配置</p>
     */
    fun getWebRouteConfig(configParam: WebRouteConfigParam, callBack: AppConfigCallBack)
    interface AppConfigCallBack {
        // Carries a lookup result as two JSON elements, and either of them may be null.
        fun onConfigResult(valueSpec: JsonElement?, general: JsonElement?)
        fun onWebRouteConfig(route: String)
        fun onApiConfig(address: String)
    }

}
