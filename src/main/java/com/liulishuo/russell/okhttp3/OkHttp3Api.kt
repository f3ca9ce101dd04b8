package com.liulishuo.russell.okhttp3

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.network.AuthNetwork
import com.liulishuo.russell.network.BaseResponse
import com.liulishuo.russell.network.RussellException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * The login flows' [AuthNetwork] over OkHttp 3: bodies go out as JSON and replies come back through
 * Gson. The app passes its own client, so its interceptors, DNS and certificate rules apply here too.
 *
 * A reply outside 2xx is read for the server's error code; one that carries it becomes a
 * [RussellException], any other a RussellException with the HTTP status as its code.
 */
class OkHttp3Api(
    private val okHttpClient: OkHttpClient,
    private val gson: Gson = Gson()
) : AuthNetwork {

    override fun <R> request(
        params: AuthNetwork.Params<R>,
        context: Context,
        callback: (Either<Throwable, R>) -> Unit
    ): () -> Unit {
        val request = try {
            buildRequest(params)
        } catch (e: Throwable) {
            callback(Left(e))
            return {}
        }
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!call.isCanceled) callback(Left(e))
            }

            override fun onResponse(call: Call, response: Response) {
                val result: Either<Throwable, R> = try {
                    response.use { parse(it, params.responseCls) }
                } catch (e: Throwable) {
                    Left(e)
                }
                if (!call.isCanceled) callback(result)
            }
        })
        return { call.cancel() }
    }

    private fun buildRequest(params: AuthNetwork.Params<*>): Request {
        val url = (HttpUrl.parse(params.url) ?: throw IllegalArgumentException("Bad url ${params.url}"))
            .newBuilder()
            .apply { params.queries.forEach { (k, v) -> if (v != null) addQueryParameter(k, v.toString()) } }
            .build()
        val body = when (params.method.uppercase()) {
            "GET", "HEAD" -> null
            else -> RequestBody.create(JSON, if (params.body == null) "{}" else gson.toJson(params.body))
        }
        return Request.Builder()
            .url(url)
            .apply { params.headers.forEach { (k, v) -> if (v != null) header(k, v.toString()) } }
            .method(params.method.uppercase(), body)
            .build()
    }

    private fun <R> parse(response: Response, cls: Class<R>): Either<Throwable, R> {
        val text = response.body()?.string().orEmpty()
        if (!response.isSuccessful) {
            val error = try {
                gson.fromJson(text, BaseResponse::class.java)
            } catch (e: JsonParseException) {
                null
            }
            val code = error?.code
            return Left(
                if (error != null && !code.isNullOrBlank()) RussellException(code, error.msg)
                else RussellException(response.code().toString(), response.message())
            )
        }
        // An empty 2xx body reads as an empty object, so reply classes without fields still parse.
        return Right(gson.fromJson(text.ifBlank { "{}" }, cls))
    }

    companion object {
        private val JSON = MediaType.parse("application/json; charset=utf-8")

        fun create(okHttpClient: OkHttpClient = OkHttpClient()): AuthNetwork = OkHttp3Api(okHttpClient)
    }
}
