package com.liulishuo.sprout.russell

import com.google.gson.JsonParser
import retrofit2.HttpException

/**
 * Reads the error a backend put in the body of a failed Retrofit call, so that login, bind and
 * page code can show the server's message and branch on its code. App endpoints answer
 * `{"error": text, "error_code": n}`; the generic `errorCode`/`errorMessage` form is read too.
 * A throwable that is no HTTP error gives code -1 and its own message.
 */
object RetrofitErrorHelper {

    /** The server's error: [error_code] -1 when there is none. Field names are the body's. */
    data class RestError(val error: String?, val error_code: Int)

    @JvmStatic
    fun getRestError(throwable: Throwable?): RestError {
        val body = when (throwable) {
            is HttpException -> readBody(throwable.response()?.errorBody()?.string())
            else -> null
        }
        return body ?: RestError(throwable?.message, -1)
    }

    /** Same as [getRestError]; callers use all four names. */
    @JvmStatic
    fun parseError(throwable: Throwable?): RestError = getRestError(throwable)

    @JvmStatic
    fun parse(throwable: Throwable?): RestError = getRestError(throwable)

    @JvmStatic
    fun fromThrowable(throwable: Throwable?): RestError = getRestError(throwable)

    private fun readBody(body: String?): RestError? {
        if (body.isNullOrBlank()) return null
        return try {
            val json = JsonParser.parseString(body)
            if (!json.isJsonObject) return null
            val obj = json.asJsonObject
            val code = listOf("error_code", "errorCode")
                .mapNotNull { key -> obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.toIntOrNull() }
                .firstOrNull() ?: -1
            val message = listOf("error", "errorMessage", "message", "msg")
                .mapNotNull { key -> obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString }
                .firstOrNull()
            RestError(message, code)
        } catch (e: Exception) {
            null
        }
    }
}
