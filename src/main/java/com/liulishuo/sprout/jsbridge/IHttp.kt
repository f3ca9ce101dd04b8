/*
 * Declares an HTTP abstraction whose request emits a Result holding a JSON element or a Throwable.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonElement
import com.liulishuo.sprout.base.Result
import io.reactivex.Single

interface IHttp {
    class ResponseErrorException(val errorBody: String) : Exception()

    fun request(method: String, path: String, params: JsonElement?): Single<Result<JsonElement, Throwable>>
}
