/*
 * Holds a bridge error as a code, a message and a JSON detail. The constructor is private, so
 * every instance comes from the companion factories.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonObject
import com.liulishuo.sprout.SPKeepable

// 定义错误用类
internal class Error private constructor(
    private val errorCode: Int,
    private val errorMessage: String,
    private val errorDetail: JsonObject
): SPKeepable {

  companion object {
    fun create(errorCode: Int, errorMessage: String, errorDetail: JsonObject): Error {
      return Error(errorCode, errorMessage, errorDetail)
    }

    fun networkRequestError(): Error {
      return Error.create(1301, "网络请求错误", JsonObject())
    }

    /**
     * Uses the same code 1301 and message as networkRequestError, and stores the exception message
     * in the detail under nativeError.
     */
    fun fromException(e: Exception): Error {
      val error = JsonObject()
      error.addProperty("nativeError", e.message)
      return Error.create(1301, "网络请求错误", error)
    }
  }
}
