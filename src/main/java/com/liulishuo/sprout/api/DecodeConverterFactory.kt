package com.liulishuo.sprout.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Hands a response body over as raw bytes (synthesised speech) instead of parsing it as JSON.
 */
class DecodeConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> = DecodeResponseBodyConverter(gson.getAdapter(TypeToken.get(type)))

    companion object {
        @JvmStatic
        fun create(): DecodeConverterFactory = DecodeConverterFactory(Gson())
    }
}
