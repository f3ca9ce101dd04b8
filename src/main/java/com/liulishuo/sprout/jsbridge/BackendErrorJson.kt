package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Reading a backend's error body for the page. The net proxy ([NetJsBridge]) hands back either the
 * body or an [Error]; a body of the form `{"errorCode": …, "errorMessage": …}` (the shape the
 * backends use, see api/ApiErrorData) is an error even when the transport succeeded.
 */
internal fun JsonElement?.isErrorResponse(): Boolean {
    if (this == null || !isJsonObject) return false
    val code = asJsonObject.get("errorCode") ?: return false
    return code.isJsonPrimitive && (code.asString.toIntOrNull() ?: 0) != 0
}

/** The page's error for a backend error body; its code and message are kept, the body is the detail. */
internal fun JsonElement?.toError(): Error {
    val obj = if (this != null && isJsonObject) asJsonObject else JsonObject()
    val code = obj.get("errorCode")?.takeIf { it.isJsonPrimitive }?.asString?.toIntOrNull()
        ?: NETWORK_ERROR_CODE
    val message = listOf("errorMessage", "error", "message")
        .mapNotNull { key -> obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString }
        .firstOrNull() ?: ""
    return Error.create(code, message, obj)
}

/** Code of [Error.networkRequestError], used when an error body names none. */
private const val NETWORK_ERROR_CODE = 1301
