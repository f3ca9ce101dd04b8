package com.liulishuo.sprout.api

import com.google.gson.JsonParser
import retrofit2.HttpException

/**
 * The error a backend puts in the body of a failed response: `{"errorCode": 19005,
 * "errorMessage": "…"}` (some services call the message "error" or "message"). [errorCode] is 0
 * when the body carries none or is not JSON.
 */
data class ApiErrorData(
    val errorCode: Int = 0,
    val errorMessage: String? = null,
    val httpCode: Int = 0
) {
    companion object {
        /** Parses an error body; anything that is not a JSON object gives code 0. */
        @JvmStatic
        fun parse(body: String?, httpCode: Int = 0): ApiErrorData {
            if (body.isNullOrBlank()) return ApiErrorData(httpCode = httpCode)
            return try {
                val json = JsonParser.parseString(body)
                if (!json.isJsonObject) return ApiErrorData(httpCode = httpCode)
                val obj = json.asJsonObject
                // The server names it error_code (what RetrofitErrorHelper reads); errorCode also.
                val code = (obj.get("errorCode") ?: obj.get("error_code"))
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    ?.toIntOrNull() ?: 0
                val message = listOf("errorMessage", "error", "message")
                    .mapNotNull { key -> obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString }
                    .firstOrNull()
                ApiErrorData(code, message, httpCode)
            } catch (e: Exception) {
                ApiErrorData(httpCode = httpCode)
            }
        }
    }
}

/** The error carried by the body of this failed response; the body can be read only once. */
fun HttpException.toApiErrorData(): ApiErrorData =
    ApiErrorData.parse(response()?.errorBody()?.string(), code())
