package com.liulishuo.sprout.web.convert

import com.liulishuo.lingoweb.JavaObjectConverter
import com.liulishuo.lingoweb.JsBridge
import com.liulishuo.lingoweb.JsonConverter
import java.lang.reflect.Type

/**
 * Gives the web bridge ([com.liulishuo.sprout.web.WebJsBridge]) its readers and writers: one
 * [WebJsonConverter] per type, which reads the app's keepable models with Moshi and the rest with
 * Gson.
 */
class WebJsonConvertFactory : JsBridge.ConvertFactory {

    @Suppress("UNCHECKED_CAST")
    override fun jsonConverter(type: Type): JsonConverter<Any?> = WebJsonConverter<Any?>(type)

    override fun javaObjectConverter(type: Type): JavaObjectConverter<Any?> = WebJsonConverter<Any?>(type)
}
