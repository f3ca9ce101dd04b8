package com.liulishuo.appconfig.core

import com.google.gson.Gson
import com.google.gson.JsonParseException
import kotlin.jvm.JvmField
import org.json.JSONException

/**
 * 1. AppConfig.json 原生直接解析出来的数据实体为 [AppConfigRoot]. 但是，原文件显示是 String 类型
 * 可通过实现该接口，完成 String 类型到 AppConfigRoot 数据类型转换。
 *
 * 2. 通过实现该接口，app 内部即可随意替换 rawData 到 AppConfigRoot 之间的数据转换方式
 *
 * */
interface AppConfigRawDataConverter {

    @Throws(JSONException::class, JsonParseException::class)
    fun parse(raw: String?): AppConfigRoot


    companion object {
        @JvmField
        val GSON: AppConfigRawDataConverter = object : AppConfigRawDataConverter {
            override fun parse(raw: String?): AppConfigRoot {
                // Null or blank input is rejected before Gson, which returns null for empty input
                // and would break the non-null return type.
                if (raw == null || raw.isBlank()) throw JSONException("Illegal raw string:$raw")
                return Gson().fromJson(raw, AppConfigRoot::class.java)
            }
        }
    }

}
