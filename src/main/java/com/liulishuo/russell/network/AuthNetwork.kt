package com.liulishuo.russell.network

import android.content.Context
import com.liulishuo.russell.internal.Either

/**
 * How the login flows reach the login server. The app supplies one (for example
 * [com.liulishuo.russell.okhttp3.OkHttp3Api]) through its AuthContext, so the flows carry no HTTP
 * client of their own.
 */
interface AuthNetwork {

    /**
     * One request: [body] is sent as JSON (nothing for GET), and a successful reply is parsed as
     * [responseCls].
     */
    class Params<R>(
        val method: String,
        val url: String,
        val queries: Map<String, Any?>,
        val headers: Map<String, Any?>,
        val body: Any?,
        val responseCls: Class<R>
    )

    /**
     * Sends [params] and hands the parsed reply, or what went wrong, to [callback] on the network
     * thread. The returned action cancels the request; no callback follows a cancel.
     */
    fun <R> request(
        params: Params<R>,
        context: Context,
        callback: (Either<Throwable, R>) -> Unit
    ): () -> Unit
}
