package com.liulishuo.sprout.utils

import com.google.gson.JsonElement

/**
 * A JSON object's members as query or tracking parameters: strings as they are, other values as
 * their JSON text, nulls left out. Anything but an object gives an empty map.
 */
fun JsonElement.toStringMap(): Map<String, String> {
    if (!isJsonObject) return emptyMap()
    val map = LinkedHashMap<String, String>()
    for ((key, value) in asJsonObject.entrySet()) {
        when {
            value == null || value.isJsonNull -> Unit
            value.isJsonPrimitive -> map[key] = value.asString
            else -> map[key] = value.toString()
        }
    }
    return map
}
