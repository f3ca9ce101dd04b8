/*
 * Exposes a JS-callable request method that maps the host name from JS to a HostType, sends the
 * call through NetWork on the io scheduler, and turns the Either result into a callback reply. A
 * Left carries a response whose body is either passed on with its headers or turned into an error
 * when it holds a backend error payload. A Right carries an error body that is parsed as JSON and
 * reported as an error.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.sprout.api.ErrorResponse
import com.liulishuo.sprout.api.HostType
import com.liulishuo.sprout.api.NetWork
import com.liulishuo.sprout.api.RequestType
import com.liulishuo.sprout.api.ResponseParam
import com.liulishuo.sprout.utils.SproutLog

import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.Locale

class NetJsBridge : BaseSproutJsBridge() {

    private val jsonParser = JsonParser()

    @JsMethod("request")
    fun request(param: RequestParam, callback: Callback) {
        SproutLog.v(
            "NetJsBridge",
            "${param.host} ${param.path}"
        )
        // Known names map to fixed host types, and null or empty falls back to normal. Any other
        // string is taken as a custom base URL: hostUrl is set on HostType.Custom to that string,
        // and Custom is used.
        val hostType = when (param.host) {
            "sprout" -> HostType.normal
            "abtest" -> HostType.abTest
            "publicCloud" -> {
                HostType.publicCloud
            }
            "account" -> {
                HostType.userAccount
            }
            "bff" -> {
                HostType.bff
            }
            null,
            "" -> HostType.normal
            else -> HostType.Custom.apply {
                hostUrl = param.host ?: ""
            }
        }

        // The method string is uppercased before valueOf, so "get" becomes GET. A null method
        // throws NullPointerException, and a name that is no RequestType constant throws
        // IllegalArgumentException, both here before any request is sent.
        NetWork.request(
            param.path,
            RequestType.valueOf(param.method!!.uppercase(Locale.getDefault())),
            param.params,
            hostType
        )
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer { either ->
                handleResult(either, callback)
            }, Consumer {
                // Any stream error, whatever its cause, is reported as the same network request
                // error.
                callback.error(Error.networkRequestError())
            })
    }

    private fun handleResult(either: Either<ResponseParam, ErrorResponse>, callback: Callback) {
        when (either) {

            is Left -> {
                with(either.value) {
                    val contentJson = this.body
                    // A response that arrived normally can still hold a backend error payload, so
                    // that is checked first and sent as an error instead of success.
                    if (contentJson.isErrorResponse()) {
                        // Backend error
                        callback.error(contentJson.toError())
                    } else {
                        // The success reply has the shape {"json": body, "headers": {...}}, and
                        // the headers key is left out when the response has no header names.
                        val json = JsonObject()
                        val headerJson = JsonObject()
                        json.add("json", this.body)

                        val header = this.header
                        if (!header.names().isNullOrEmpty()) {
                            for (i in 0 until header.size()) {
                                // addProperty replaces an existing key, so for a repeated header
                                // name only the last value is kept.
                                headerJson.addProperty(header.name(i), header.value(i))
                            }
                            json.add("headers", headerJson)
                        }
                        callback.success(json)
                    }
                }
            }

            is Right -> {
                // Parsing the error body as JSON fails on non-JSON text, and that exception, or
                // one from toError, is reported through fromException instead.
                try {
                    val errorResponse = either.value
                    val errorBody = errorResponse.errorBody
                    SproutLog.e("Game request ", "error body $errorBody")
                    val errorElement = JsonParser.parseString(errorBody)
                    callback.error(errorElement.toError())
                } catch (e: Exception) {
                    callback.error(Error.fromException(e))
                }
            }
        }
    }
}
