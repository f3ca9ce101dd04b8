/*
 * Runs an HTTP request for a path, verb, optional JSON params and host type, and returns it as an
 * RxJava Single. request builds a fresh RequestBridgeService for the host type and hands it to
 * Http, which turns the verb into a Retrofit call. GET params become a query map, merged with any
 * query already in the path. Other verbs send params as a JSON body. A 2xx response ends on the
 * left side of the Either, any other status on the right, and only transport failures fail the
 * Single.
 */
package com.liulishuo.sprout.api

import com.google.gson.JsonElement
import com.liulishuo.russell.internal.Either
import com.liulishuo.sprout.utils.toStringMap
import io.reactivex.Single
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.google.gson.JsonObject
import com.google.gson.JsonNull

object NetWork {

    /**
     * Normal and hybrid share one factory, and only Custom passes a URL taken from the type
     * itself. A new service is built on every request, so nothing is cached between requests.
     */
    private fun createHttp(type: HostType): IHttp {
        val bridgeService: RequestBridgeService = when (type) {
            HostType.normal -> Api.createService(RequestBridgeService::class.java)
            HostType.hybrid -> Api.createService(RequestBridgeService::class.java)
            HostType.abTest -> Api.createNormalService(RequestBridgeService::class.java)
            HostType.pay -> Api.createNormalNoAuthApi(RequestBridgeService::class.java)
            HostType.joinCodes -> Api.createNoAuthApiStashHost(RequestBridgeService::class.java)
            HostType.publicCloud -> Api.createNoAuthApiPlatformHost(RequestBridgeService::class.java)
            HostType.commercial -> Api.createServiceForUrl(RequestBridgeService::class.java)
            HostType.userAccount -> Api.createNoAuthApiAccountHost(RequestBridgeService::class.java)
            HostType.bff -> Api.createFullApi(RequestBridgeService::class.java)
            HostType.submarine -> Api.createStrictFullApi(RequestBridgeService::class.java)
            HostType.sproutStatic -> StaticApi.createService(RequestBridgeService::class.java)
            HostType.Custom -> {
                Api.createServiceWithOptions(
                    RequestBridgeService::class.java,
                    type.hostUrl,
                    true
                )
            }
        }
        return Http(bridgeService)
    }

    /**
     *  网络请求，需要指定请求方法[method]和请求路劲[path]， 参数[params]为[JsonElement].
     */
    fun request(
        path: String,
        method: RequestType,
        params: JsonElement?,
        hostType: HostType
    ): Single<Either<ResponseParam, ErrorResponse>> {
        // The service is created as soon as this is called, but no network call is made until the
        // returned Single is subscribed, and each subscription makes its own call.
        return createHttp(hostType).request(method, path, params)
    }

    interface IHttp {
        fun request(
            method: RequestType,
            path: String,
            params: JsonElement?
        ): Single<Either<ResponseParam, ErrorResponse>>
    }

    class Http(private val service: RequestBridgeService) : IHttp {
        override fun request(
            method: RequestType,
            path: String,
            params: JsonElement?
        ): Single<Either<ResponseParam, ErrorResponse>> {
            return Single.create { sub ->
                val call = when (method) {
                    RequestType.GET -> {
                         // 1. 路径不带'?'，结构为 http://yyy/xxx/
                        if (!path.contains("?")) {
                            service.get(path, params?.toStringMap() ?: emptyMap())
                        // 路径带'?'，结构为 http://yyy/xxx?a=1&c=2
                        } else {
                            // The query is the text after the first '?', cut off at any second
                            // '?'. The path sent to the service keeps only the part before the
                            // first '?'.
                            val query = path.split("?")[1]
                            // path带有多个参数
                            if (query.contains("&")) {
                                val queryParts = query.split("&")
                                val keys = mutableListOf<String>()
                                val values = mutableListOf<String>()
                                val map = mutableMapOf<String, String>()

                                // Empty segments, like the gap in "a=1&&c=2", are skipped. A
                                // segment with no '=' becomes a key with an empty value. Keys and
                                // values are added together, so their indexes stay aligned.
                                queryParts.forEach {
                                    if (it.isNotEmpty()) {
                                        keys.add(it.substringBefore("="))
                                        values.add(it.substringAfter("=", ""))
                                    }
                                }

                                // A repeated key keeps its last value.
                                for (i in keys.indices) {
                                    map[keys[i]] = values[i]
                                }

                                // Params are added last, so they override path values. For
                                // example, "report?a=1&c=2" with params {"c":"3"} calls
                                // service.get("report", {a=1, c=3}).
                                map.putAll(params?.toStringMap() ?: emptyMap())
                                // 即 http://yyy/xxx，类似：hybridreport?a=1&c=2
                                service.get(path.split("?")[0], map)
                            } else {
                                // 2. 路径带有'?'且只有一个参数，结构为 http://yyy/xxx?a=1
                                // 2.1 此时路径带有参数将会和params参数合并
                                val map = mutableMapOf(query.substringBefore("=") to query.substringAfter("=", ""))
                                // The single-parameter case merges the same way. For example,
                                // "x?a=1" with params {"a":"2"} sends {a=2} to "x".
                                map.putAll(params?.toStringMap() ?: emptyMap())
                                service.get(path.split("?")[0], map)
                            }
                        }
                    }
                    RequestType.POST -> {
                        // A null params is sent as an empty JsonObject body, and the path is
                        // passed through unchanged, query included.
                        service.post(path, params ?: JsonObject())
                    }
                    RequestType.PATCH -> {
                        service.patch(path, params ?: JsonObject())
                    }
                    RequestType.DELETE -> {
                        service.delete(path, params ?: JsonObject())
                    }
                    RequestType.PUT -> {
                        service.put(path, params ?: JsonObject())
                    }
                    else -> {
                        // Any other RequestType value fails the Single at once, and return@create
                        // skips the cancel and enqueue steps below.
                        sub.onError(Exception("unsupported request method"))
                        return@create
                    }
                }
                // Disposing the subscription cancels the in-flight Retrofit call.
                sub.setCancellable { call.cancel() }
                call.enqueue(object : Callback<JsonElement> {
                    override fun onResponse(
                        call: Call<JsonElement>,
                        response: Response<JsonElement>
                    ) {
                        val data = when {
                            // Retrofit only fills body() for successful responses, so a 2xx
                            // response becomes the ResponseParam side, with JsonNull when empty.
                            response.isSuccessful -> {
                                val result = ResponseParam(response.body() ?: JsonNull.INSTANCE, response.headers())
                                Either.left<ResponseParam, ErrorResponse>(result)
                            }
                            else -> {
                                // A non-2xx status is not a Single error. The error body text and
                                // the status code travel on the right side, with a fixed
                                // placeholder text when there is no error body.
                                val errorBody = response.errorBody()?.string() ?: "null errorBody"

                                Either.right<ResponseParam, ErrorResponse>(
                                    ErrorResponse(
                                        errorBody,
                                        response.code()
                                    )
                                )
                            }
                        }
                        sub.onSuccess(data)
                    }

                    override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                        // Only transport failures and cancellations reach here. The isDisposed
                        // check keeps a failure caused by disposal from reaching a subscriber that
                        // is already gone.
                        if (!sub.isDisposed) sub.onError(t)
                    }
                })
            }
        }
    }

    /**
     * Exception carrying an HTTP status code (0 by default) and a body text.
     */
    data class NetError(
        val code: Int = 0,
        val body: String
    ) : Exception()
}
