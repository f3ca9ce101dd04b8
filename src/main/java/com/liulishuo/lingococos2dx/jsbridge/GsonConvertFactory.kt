package com.liulishuo.lingococos2dx.jsbridge

import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * The default converters: Gson reads parameter objects and writes answers, so Gson's own
 * JsonElement types pass through unchanged.
 */
class GsonConvertFactory : ConvertFactory() {

    override fun createParamConverter(type: Type): ParamConverter<Any?> =
        object : ParamConverter<Any?> {
            override fun parse(json: String): Any? = gson.fromJson<Any?>(json, type)
        }

    override fun createResultConverter(type: Type): ResultConverter<Any?> =
        object : ResultConverter<Any?> {
            override fun convert(value: Any?): String = gson.toJson(value, type)
        }

    private companion object {
        val gson = Gson()
    }
}
