// Stand-in for the maker's "brick" utility library (util.JsonSafeHelper): no registry serves it.
// Written from the app's calls: reads from org.json objects that never throw.
package com.liulishuo.brick.util

import org.json.JSONObject

/**
 * Reads values from a [JSONObject] without throwing: a missing key, a JSON null or a value of the
 * wrong type gives the default ("" for strings, 0 for ints, false for booleans).
 */
object JsonSafeHelper {

    @JvmStatic
    fun getString(json: JSONObject?, key: String): String {
        if (json == null || json.isNull(key)) return ""
        return json.optString(key, "")
    }

    /** Same as [getString]; the push and web code call it under this short name. */
    @JvmStatic
    fun g(json: JSONObject?, key: String): String = getString(json, key)

    @JvmStatic
    fun getInt(json: JSONObject?, key: String): Int {
        if (json == null || json.isNull(key)) return 0
        return json.optInt(key, 0)
    }

    @JvmStatic
    fun getBoolean(json: JSONObject?, key: String): Boolean {
        if (json == null || json.isNull(key)) return false
        return json.optBoolean(key, false)
    }
}
