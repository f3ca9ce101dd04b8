/*
 * Converts between JSON text and objects of the Type given at construction, serving both converter
 * interfaces it implements. Each direction asks JsonParseUtils.isKeepableType(type): when true,
 * Moshi with Kotlin reflection does the work, otherwise Gson does, so one type always takes one
 * library both ways.
 */
package com.liulishuo.sprout.web.convert

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.liulishuo.lingoweb.JavaObjectConverter
import com.liulishuo.lingoweb.JsonConverter
import com.liulishuo.sprout.jsonparse.JsonParseUtils
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Type

class WebJsonConverter<T>(
  var type: Type
) : JavaObjectConverter<T>, JsonConverter<T> {

  private val moshi: Moshi = Moshi.Builder()
    .add(KotlinJsonAdapterFactory())
    .build()
  private val gson: Gson = Gson()

  override fun fromJson5(json: String): T? {
    return parseJson(type, json)
  }

  override fun convert(any: T): String {
    if (any == null) {
      throw Exception("param can not be null")
    }
    return toJson(any)
  }

  private fun <T> parseJson(type: Type, json: String): T? {
    val result = if (JsonParseUtils.isKeepableType(type)) {
      val jsonAdapterNormal = moshi.adapter<Any>(type)
      jsonAdapterNormal.fromJson(json)
    } else {
      val typeToken = TypeToken.get(type) as TypeToken<T>
      val gsonAdapter = gson.getAdapter(typeToken)
      gsonAdapter.read(gson.newJsonReader(json.reader()))
    }
    return result as T
  }

  private fun toJson(value: Any): String {
    return if (JsonParseUtils.isKeepableType(type)) {
      // Writing uses the value's runtime class rather than type, so a subclass is written with its
      // own fields.
      val jsonAdapterNormal = moshi.adapter(value.javaClass)
      jsonAdapterNormal.toJson(value)
    } else {
      gson.toJson(value)
    }
  }
}
