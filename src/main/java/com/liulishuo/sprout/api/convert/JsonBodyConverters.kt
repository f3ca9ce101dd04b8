/*
 * Turns values into JSON request bodies, and response bodies back into values, with a Moshi pair
 * and a Gson pair. Request converters write into an okio Buffer and send its bytes with the JSON
 * media type. Response converters read with the adapter, close the body through use, and reject
 * any content after the first JSON value.
 */
package com.liulishuo.sprout.api.convert

import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonToken
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import java.io.OutputStreamWriter
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.Buffer
import retrofit2.Converter

/**
 * The body converters [NetJsonConvertFactory] picks from: Moshi for the types kept for it, Gson
 * for the rest. Request bodies are UTF-8 JSON; a response body must hold one whole JSON document.
 */
private val JSON: MediaType = MediaType.parse("application/json; charset=UTF-8")!!

class MoshiRequestBodyConverter<T>(private val adapter: JsonAdapter<T>) : Converter<T, RequestBody> {
    override fun convert(value: T): RequestBody {
        val buffer = Buffer()
        adapter.toJson(buffer, value)
        return RequestBody.create(JSON, buffer.readByteString())
    }
}

class MoshiResponseBodyConverter<T>(private val adapter: JsonAdapter<T>) : Converter<ResponseBody, T> {
    /**
     * Moshi may read a JSON null, so the result can be null.
     */
    override fun convert(value: ResponseBody): T? = value.use { body ->
        val reader = com.squareup.moshi.JsonReader.of(body.source())
        val result = adapter.fromJson(reader)
        // A body such as {} {} fails here instead of yielding the first object.
        if (reader.peek() != com.squareup.moshi.JsonReader.Token.END_DOCUMENT) {
            throw JsonDataException("JSON document was not fully consumed.")
        }
        result
    }
}

class GsonRequestBodyConverter<T>(
    private val gson: Gson,
    private val adapter: TypeAdapter<T>
) : Converter<T, RequestBody> {
    override fun convert(value: T): RequestBody {
        val buffer = Buffer()
        val writer = gson.newJsonWriter(OutputStreamWriter(buffer.outputStream(), Charsets.UTF_8))
        adapter.write(writer, value)
        // Closing flushes the writer's buffered characters into the buffer; without it the body
        // could miss its tail.
        writer.close()
        return RequestBody.create(JSON, buffer.readByteString())
    }
}

class GsonResponseBodyConverter<T>(
    private val gson: Gson,
    private val adapter: TypeAdapter<T>
) : Converter<ResponseBody, T> {
    override fun convert(value: ResponseBody): T = value.use { body ->
        val reader = gson.newJsonReader(body.charStream())
        val result = adapter.read(reader)
        // This check throws JsonIOException where the Moshi one throws JsonDataException, so
        // callers see different types for the same trailing content.
        if (reader.peek() != JsonToken.END_DOCUMENT) {
            throw JsonIOException("JSON document was not fully consumed.")
        }
        result
    }
}
