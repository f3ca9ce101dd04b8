/*
 * Parses and writes JSON, using JsonParseUtils to pick Moshi with Kotlin reflection or a shared
 * Gson for each type, and turns any exception into a logged null or "{}".
 */
package com.liulishuo.sprout.jsonparse

import com.google.gson.Gson
import com.liulishuo.sprout.utils.SproutLog
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Type

// StrictKeeppable types go through Moshi, everything else through Gson
object CommonJsonHelper {

    private val TAG = "CommonJsonHelper"

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    private val gson = Gson()

    fun <T> fromJson(json: String?, typeOfT: Type): T? {
        return try {
            // Types that are not a plain Class, such as List<Foo>, fail this check and go to Gson.
            if (JsonParseUtils.isKeepableType(typeOfT)) {
                moshi.adapter<T>(typeOfT).fromJson(json)
            } else {
                // The cast to T is unchecked, so a wrong T shows up only where the caller uses the
                // value.
                gson.fromJson(json, typeOfT) as T
            }
        } catch (e: Exception) {
            SproutLog.e(TAG, "from json by Class error", e)
            null
        }
    }

    fun <T> fromJson(json: String?, classOfT: Class<T>): T? {
        return try {
            if (JsonParseUtils.isKeepableClass(classOfT)) {
                moshi.adapter(classOfT).fromJson(json)
            } else {
                gson.fromJson(json, classOfT)
            }
        } catch (e: Exception) {
            SproutLog.e(TAG, "from json by Class error", e)
            null
        }
    }

    fun toJson(src: Any?): String {
        return try {
            if (JsonParseUtils.isStrictKeeppable(src)) {
                // src cannot be null here because null never passes the StrictKeeppable check;
                // null goes to Gson instead.
                moshi.adapter(src!!.javaClass).toJson(src)
            } else gson.toJson(src)
        } catch (e: Exception) {
            SproutLog.e(TAG, "to json error", e)
            "{}"
        }
    }

}
