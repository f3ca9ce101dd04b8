/*
 * Collects handshake timing and outcome for one OkHttp WebSocket call and hands them to
 * WebSocketMetricsCollection. When WebSocket metrics are enabled, createListener registers an
 * instance in a shared concurrent map keyed by the request's Sec-WebSocket-Key header. OkHttp then
 * calls the overridden callbacks in call order, and each one stamps a microsecond time or captures
 * the url, ip, proxy use, response code or error into instance state. finish removes the map entry
 * and forwards everything through recordConnection, so a listener reports at most once, whether
 * finish comes from callFailed or from WebSocketMetricsCollection.finishSocket.
 */
package com.liulishuo.thanossdk.network

import com.liulishuo.thanossdk.utils.ControlFeatureStateUtils
import com.liulishuo.thanossdk.utils.TimeUtils
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Response
import thanos.WebSocketHandshake
import thanos.WebSocketMetrics

class WSEventListener(private val sendSecValue: String) : EventListener() {

    companion object {
        /**
         * Concurrent map of live listeners keyed by Sec-WebSocket-Key; an entry exists from
         * createListener until the first finish for that key.
         */
        private val eventListeners: MutableMap<String, WSEventListener> = ConcurrentHashMap()

        fun getEventListeners(): MutableMap<String, WSEventListener> {
            return eventListeners
        }

        fun createListener(call: Call?): EventListener {
            return if (ControlFeatureStateUtils.isWebSocketMetricsEnabled()) {
                // A null call, or a request without the Sec-WebSocket-Key header, gets the no-op
                // listener and is never tracked.
                val wsSecKey = call?.request()?.header("Sec-WebSocket-Key") ?: return EventListener.NONE
                val eventListener = WSEventListener(wsSecKey)
                getEventListeners()[wsSecKey] = eventListener
                eventListener
            } else {
                EventListener.NONE
            }
        }

        fun getListener(sendSecValue: String): WSEventListener? {
            return getEventListeners()[sendSecValue]
        }
    }

    /**
     * Accumulates the timestamps and response code; it is built only inside recordConnection.
     */
    private val handshakeBuilder = WebSocketHandshake.Builder()
    private var url = ""
    private var ip = ""
    private var proxyConnection = false
    /**
     * These stay null and NONE unless callFailed runs, and recordConnection attaches them only
     * when the type is not NONE.
     */
    private var errorCode: String? = null
    private var errorType: WebSocketMetrics.ErrorType = WebSocketMetrics.ErrorType.NONE

    override fun callStart(call: Call?) {
        handshakeBuilder.start_timestamp_usec = TimeUtils.currentTimeMicros()
        url = call?.request()?.url()?.toString().orUnknown()
    }

    override fun connectStart(call: Call?, inetSocketAddress: InetSocketAddress?, proxy: Proxy?) {
        handshakeBuilder.tcp_start_timestamp_usec = TimeUtils.currentTimeMicros()
    }

    override fun connectEnd(call: Call?, inetSocketAddress: InetSocketAddress?, proxy: Proxy?, protocol: Protocol?) {
        handshakeBuilder.tcp_end_timestamp_usec = TimeUtils.currentTimeMicros()
    }

    override fun connectionAcquired(call: Call?, connection: Connection?) {
        ip = connection?.route()?.socketAddress()?.address?.hostAddress.orUnknown()
        // True when the acquired route goes through any proxy other than NO_PROXY.
        proxyConnection = Proxy.NO_PROXY != connection?.route()?.proxy()
    }

    override fun connectFailed(
        call: Call?,
        inetSocketAddress: InetSocketAddress?,
        proxy: Proxy?,
        protocol: Protocol?,
        ioe: IOException?
    ) {
        // On a failed connect attempt the address and proxy come from the callback arguments
        // instead; a later connectionAcquired overwrites them.
        ip = inetSocketAddress?.address?.hostAddress.orUnknown()
        proxyConnection = Proxy.NO_PROXY != proxy
    }

    override fun secureConnectStart(call: Call?) {
        handshakeBuilder.tls_start_timestamp_usec = TimeUtils.currentTimeMicros()
    }

    override fun secureConnectEnd(call: Call?, handshake: Handshake?) {
        handshakeBuilder.tls_end_timestamp_usec = TimeUtils.currentTimeMicros()
    }

    override fun responseHeadersEnd(call: Call?, response: Response?) {
        // A null response records 0 as the code.
        handshakeBuilder.response_code = response?.code()?.toLong().toLongOrZero()
    }

    override fun callFailed(call: Call?, ioe: IOException?) {
        errorCode = ioe?.toString().orUnknown()
        // A cancelled call failing with an InterruptedIOException whose text contains timeout
        // counts as NETWORK; any other cancelled failure counts as CANCEL; a failure on a call
        // that was not cancelled counts as NETWORK.
        errorType = when {
            call?.isCanceled() == true && ioe != null -> {
                when (ioe) {
                    is InterruptedIOException -> {
                        if (ioe.toString().contains("timeout")) {
                            WebSocketMetrics.ErrorType.NETWORK
                        } else {
                            WebSocketMetrics.ErrorType.CANCEL
                        }
                    }
                    else -> WebSocketMetrics.ErrorType.CANCEL
                }
            }
            else -> WebSocketMetrics.ErrorType.NETWORK
        }
        finish()
    }

    fun finish() {
        // The remove doubles as a once-only guard, so a second finish, or finish on an entry
        // already removed, returns without reporting.
        if (eventListeners.remove(sendSecValue) == null) {
            return
        }
        handshakeBuilder.end_timestamp_usec = TimeUtils.currentTimeMicros()
        WebSocketMetricsCollection.recordConnection(
                sendSecValue,
                url,
                ip,
                proxyConnection,
                handshakeBuilder,
                errorType,
                errorCode
        )
    }

    private fun Int?.toIntOrZero(): Int {
        return this ?: 0
    }

    private fun Long?.toLongOrZero(): Long {
        return this ?: 0
    }

    /**
     * Substitutes the literal unknown for a missing url, ip or error text.
     */
    private fun String?.orUnknown(): String {
        return this ?: "unknown"
    }
}
