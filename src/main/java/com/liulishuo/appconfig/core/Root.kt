/*
 * Answers config lookups from two optional parsed roots and fills placeholders in web route URLs
 * from a parameter map. Each lookup falls back from fresh to prebundle per key, not per whole
 * root, so a fresh root that lacks one key still serves the prebundle value for it.
 */
package com.liulishuo.appconfig.core

import android.net.Uri

/**
 * 合并 fresh 与 prebundle 两份配置数据源，fresh 优先
 * */
internal data class Root(
    val fresh: AppConfigRoot?,
    val prebundle: AppConfigRoot?
) {
    companion object {
        private fun buildUrl(
            s: String?,
            map: Map<String, String>?
        ): String? {
            // A null or blank template, or a null or empty parameter map, returns the template
            // unchanged.
            if (s.isNullOrBlank() || map.isNullOrEmpty()) return s
            val originUri = Uri.parse(s)

            val builder = Uri.Builder()
                .scheme(originUri.scheme)
                .authority(originUri.authority)
                .fragment(originUri.fragment)

            // 克隆一份 Map 以防副作用
            val remainingMap = HashMap(map)

            // 处理路径部分
            for (segment in originUri.pathSegments) {
                var newSegment = segment
                // 占位符一般形如 :paramName，要处理这种
                if (newSegment.startsWith(":")) {
                    val paramName = newSegment.substring(1)
                    val value = remainingMap[paramName]
                    if (value != null) {
                        newSegment = value
                        remainingMap.remove(paramName) // 只有被填充了才去除
                    }
                }
                builder.appendPath(newSegment)
            }

            // 处理查询参数
            for (key in originUri.queryParameterNames) {
                // queryParameterNames is a set and getQueryParameter returns only the first value,
                // so a repeated query key is kept once.
                val paramValue = originUri.getQueryParameter(key)
                // 如果 remainingMap 里没有，就用原始查询参数
                val valueToSet = remainingMap[key] ?: paramValue
                // 如果 remainingMap 里有，则移除
                if (remainingMap.containsKey(key)) {
                    remainingMap.remove(key)
                }
                builder.appendQueryParameter(key, valueToSet)
            }

            // 把 map 剩下的参数全部作为查询参数加上
            for (key in remainingMap.keys) {
                val value = remainingMap[key]
                if (value != null) {
                    builder.appendQueryParameter(key, value)
                }
            }

            return builder.build().toString()
        }
    }

    private fun freshRoot(): AppConfigRoot? {
        return fresh
    }

    private fun prebundleRoot(): AppConfigRoot? {
        return prebundle
    }

    /**
     * Get mixed config data
     * */
    fun getMergedValues(): Map<String, Any> {
        val freshValues = fresh?.toFlatMap()
        val prebundleValues = prebundle?.toFlatMap()
        // 合并数据集
        val result = LinkedHashMap<String, Any>()
        // Prebundle values are put first so that fresh values overwrite equal keys, while keys
        // found only in prebundle survive.
        prebundleValues?.let { result.putAll(it) }
        freshValues?.let { result.putAll(it) }
        return result
    }

    /**
     * 获取 web 链接，并填充占位符
     * */
    fun resolveUrl(key: String, map: Map<String, String>?): String? {
        val raw = freshRoot()?.webRoutes?.get(key)?.url
            ?: prebundleRoot()?.webRoutes?.get(key)?.url
        return buildUrl(raw, map)
    }


    /**
     * 获取 api base
     * */
    fun getApiBase(key: String): String? =
        freshRoot()?.apiBases?.get(key) ?: prebundleRoot()?.apiBases?.get(key)

    /**
     * 获取 extra 配置值，common 优先于 android
     * */
    fun getExtraValue(key: String): Any? {
        // Within one root, common wins over android. A root with the key in neither group sends
        // the lookup on to prebundle.
        fun extraPicker(root: AppConfigRoot): Any? =
            root.extra["common"]?.get(key) ?: root.extra["android"]?.get(
                key
            )
        return freshRoot()?.let(::extraPicker)
            ?: prebundleRoot()?.let(::extraPicker)
    }

    /**
     * 获取 meta 数据
     * */
    fun getMeta(key: String): Any? =
        freshRoot()?.meta?.get(key)
            ?: prebundleRoot()?.meta?.get(key)

}
