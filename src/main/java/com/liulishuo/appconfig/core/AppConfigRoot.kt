/*
 * Holds the parsed config sections as maps and flattens them into one insertion-ordered map of
 * dotted keys. Every section defaults to an empty map, so a root with no sections flattens to an
 * empty map.
 */
package com.liulishuo.appconfig.core

import com.google.gson.annotations.SerializedName
import java.util.concurrent.ConcurrentHashMap

data class AppConfigRoot(
    @SerializedName("web_routes")
    var webRoutes: Map<String, WebRoute> = ConcurrentHashMap(),

    @SerializedName("api_bases")
    var apiBases: Map<String, String> = ConcurrentHashMap(),

    @SerializedName("extra")
    var extra: Map<String, Map<String, Any>> = ConcurrentHashMap(),

    @SerializedName("meta")
    var meta: Map<String, String> = ConcurrentHashMap()
) {
    data class WebRoute(
        @SerializedName("url")
        val url: String
    )

    /**
     * For example, webRoutes {home: WebRoute("h")} with extra {ios: {...}, android: {n: 1}} gives
     * {"web_routes.home.url": "h", "extra.android.n": 1}, and all non-android extra groups are
     * dropped.
     */
    fun toFlatMap(): Map<String, Any> {
        val map = LinkedHashMap<String, Any>() // 保持插入顺序用的 LinkedHashMap

        // 1. web_routes：只压平 url 字段
        for ((key, webRoute) in webRoutes) {
            map["web_routes.$key.url"] = webRoute.url
        }

        // 2. api_bases：直接平铺
        for ((key, value) in apiBases) {
            map["api_bases.$key"] = value
        }

        // 3. extra：只取 Android 平台，直接平铺
        (extra["android"])?.let {
            for ((k, v) in it) {
                map["extra.android.$k"] = v
            }
        }

        // 4. meta：直接平铺
        for ((key, value) in meta) {
            map["meta.$key"] = value
        }

        return map // 扁平化后的配置数据
    }
}
