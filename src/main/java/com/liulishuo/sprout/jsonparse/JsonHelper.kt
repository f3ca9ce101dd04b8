/*
 * Moshi-only converter for SPKeepable types. Each call builds a fresh Moshi from the shared
 * builder, and failures are logged and returned as null or "{}".
 */
package com.liulishuo.sprout.jsonparse

import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.utils.SproutLog
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Type

@Deprecated(message = "use CommonJsonHelper instead")
object JsonHelper {

    private val TAG = "JsonHelper"

    private val builder = Moshi.Builder().add(KotlinJsonAdapterFactory())

    fun <T> fromJson(json: String?, classOfT: Class<out SPKeepable>): T? {

        // Null input returns null without building Moshi.
        if (json == null) {
            return null
        }

        return try {
            builder.build().adapter<T>(classOfT as Type).fromJson(json)

        } catch (e: Exception) {
            SproutLog.e(TAG, "json helper from json by Class error", e)
            null
        }
    }

    fun toJson(src: SPKeepable?): String {
        return try {
            // A null src throws at !!, which the catch turns into "{}".
            builder.build().adapter(src!!.javaClass).toJson(src)
        } catch (e: Exception) {
            SproutLog.e(TAG, "json helper to json error", e)
            "{}"
        }
    }

}
