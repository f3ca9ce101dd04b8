/*
 * Wraps one shared Gson instance so that each conversion logs its failure and returns a fallback
 * instead of throwing: null for parsing, adapters and writers, "{}" for toJson, and JsonNull for
 * toJsonTree. Unlike CommonJsonHelper it never checks for StrictKeeppable, so every type goes
 * through Gson.
 */
package com.liulishuo.sprout.jsonparse

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonWriter
import com.liulishuo.sprout.utils.SproutLog
import org.json.JSONArray
import java.io.Writer
import java.lang.reflect.Type
import kotlin.jvm.JvmStatic

object GsonCommonUtils {

    private val gson = Gson()
    private val TAG = "GsonCommonUtils"

    fun toJson(src: Any?): String {
        return try {
            gson.toJson(src)
        } catch (e: Exception) {
            SproutLog.e(TAG, "to json error", e)
            "{}"
        }
    }

    fun <T : Any> fromJson(json: String?, typeOfT: Type): T? {
        return try {
            gson.fromJson(json, typeOfT) as? T
        } catch (e: Exception) {
            SproutLog.e(TAG, "from json by Type error", e)
            null
        }
    }

    fun <T : Any> fromJsonArray(array: JSONArray?, typeOfT: Type): T? {
        return try {
            // A null array becomes the text "null" through Kotlin's nullable toString, and Gson
            // parses that to null.
            gson.fromJson(array.toString(), typeOfT) as? T
        } catch (e: Exception) {
            SproutLog.e(TAG, "from json by JSONArray error", e)
            null
        }
    }

    fun <T : Any> fromJsonElement(elem: JsonElement?, typeOfT: Type): T? {
        return try {
            gson.fromJson(elem, typeOfT) as? T
        } catch (e: Exception) {
            SproutLog.e(TAG, "from json by JsonElement error", e)
            null
        }
    }

    @JvmStatic
    fun <T : Any> getAdapter(type: TypeToken<T>?): TypeAdapter<T>? {
        return try {
            // If Gson cannot build an adapter for the type, the caller gets null rather than an
            // exception.
            gson.getAdapter<T>(type)
        } catch (e: Exception) {
            SproutLog.e(TAG, "get adapter by TypeToken error", e)
            null
        }
    }

    @JvmStatic
    fun newJsonWriter(writer: Writer?): JsonWriter? {
        return try {
            gson.newJsonWriter(writer)
        } catch (e: Exception) {
            SproutLog.e(TAG, "new json writer by Writer error", e)
            null
        }
    }

    fun toJsonTree(src: Any?): JsonElement {
        return try {
            // Returns JsonNull.INSTANCE on failure, so callers always receive a non-null element.
            gson.toJsonTree(src)
        } catch (e: Exception) {
            SproutLog.e(TAG, "to json tree by Any error", e)
            JsonNull.INSTANCE
        }
    }
}
