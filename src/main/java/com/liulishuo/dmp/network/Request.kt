package com.liulishuo.dmp.network

import com.liulishuo.dmp.constant.DMPContext
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * One DMP HTTP call in flight: a JSON POST, sent again after a network error up to
 * [DMPContext.retryCount] times. [cancel] stops it; a cancelled call reports nothing. The
 * [DMP] calls return it.
 */
class Request private constructor(
    private val request: okhttp3.Request?,
    private val onReply: (Reply) -> Unit
) {

    /** What a call ended with: an HTTP answer, or the network error of its last attempt. */
    internal sealed class Reply {
        class Answer(val code: Int, val body: String) : Reply()
        class Failure(val error: IOException) : Reply()
    }

    @Volatile
    private var call: Call? = null

    @Volatile
    private var canceled = false

    fun cancel() {
        canceled = true
        call?.cancel()
    }

    private fun send(attempt: Int) {
        val next = client().newCall(request ?: return)
        call = next
        next.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                when {
                    canceled -> Unit
                    attempt < DMPContext.retryCount -> send(attempt + 1)
                    else -> onReply(Reply.Failure(e))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = try {
                    response.use { it.body()?.string().orEmpty() }
                } catch (e: IOException) {
                    onFailure(call, e)
                    return
                }
                if (!canceled) onReply(Reply.Answer(response.code(), body))
            }
        })
    }

    companion object {
        private val JSON = MediaType.parse("application/json; charset=utf-8")

        @Volatile
        private var httpClient: OkHttpClient? = null

        /** The client for every later call; by default one with the init timeout. */
        fun setHttpClient(client: OkHttpClient) {
            httpClient = client
        }

        private fun client(): OkHttpClient = httpClient ?: synchronized(this) {
            httpClient ?: OkHttpClient.Builder()
                .callTimeout(DMPContext.timeoutMillis.toLong(), TimeUnit.MILLISECONDS)
                .build()
                .also { httpClient = it }
        }

        /** A request that was never sent, for a call refused before any network work. */
        internal fun finished(): Request = Request(null) {}

        internal fun post(url: String, headers: Map<String, String>, body: JSONObject, onReply: (Reply) -> Unit): Request {
            val builder = okhttp3.Request.Builder().url(url).post(RequestBody.create(JSON, body.toString()))
            headers.forEach { (name, value) -> builder.header(name, value) }
            return Request(builder.build(), onReply).also { it.send(0) }
        }
    }
}
