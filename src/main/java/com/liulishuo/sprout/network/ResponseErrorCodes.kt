package com.liulishuo.sprout.network

import com.liulishuo.sprout.api.ApiErrorData
import okhttp3.ResponseBody

/**
 * Reads the backend's error code (11011 too many requests, 11015 child info conflict, …) from the
 * body of a failed response, so that data sources can turn it into their typed errors.
 */
object ResponseErrorCodes {

    /** The body's "errorCode", or 0 when there is none; reading consumes the body. */
    @JvmStatic
    fun parseErrorCode(body: ResponseBody?): Int =
        ApiErrorData.parse(body?.use { it.string() }).errorCode
}
