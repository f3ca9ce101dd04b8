/*
 * Keeps per-socket WebSocket metrics in memory and reports them when the socket closes or fails.
 * Each socket is identified by RealWebSocket's private key, read by reflection, and lookups assume
 * it equals the Sec-WebSocket-Key that keyed the WSEventListener. recordConnection, called from
 * WSEventListener.finish, creates the socket's BuilderMedium. recordSent and the onMessage
 * variants then add per-opcode byte totals and latest timestamps, but only if that medium exists.
 * onClose or onError stamps the close time, removes the medium and passes it to reportMetrics,
 * which encodes it into a WebSocketMetrics message handed to the api.
 */
package com.liulishuo.thanossdk.network

import com.liulishuo.thanossdk.api.api
import com.liulishuo.thanossdk.utils.ThanosNetworkUtils
import com.liulishuo.thanossdk.utils.TimeUtils
import java.net.ProtocolException
import okhttp3.WebSocket
import okhttp3.internal.ws.RealWebSocket
import okio.ByteString
import okio.ByteString.Companion.toByteString
import thanos.Thanos
import thanos.WebSocketHandshake
import thanos.WebSocketMetrics
import thanos.WebSocketTransactionMetrics

object WebSocketMetricsCollection {

    // WebSocket 文本
    const val OPCODE_TEXT = 1

    // WebSocket 字节流（二进制）
    const val OPCODE_BINARY = 2

    /**
     * Open sockets keyed by socket key; an entry lives from recordConnection until onClose or
     * onError.
     */
    private val mediums: MutableMap<String, BuilderMedium> = mutableMapOf()

    /**
     * Runs the listener's finish so the handshake data reaches recordConnection; nothing happens
     * if that listener already finished or was never registered.
     */
    fun finishSocket(socket: WebSocket?) {
        socket?.let { webSocket ->
            getSocketKey(webSocket)?.let {
                WSEventListener.getListener(it)?.finish()
            }
        }
    }

    fun recordConnection(
            sendSecValue: String,
            url: String,
            ip: String,
            isProxyConnection: Boolean,
            builder: WebSocketHandshake.Builder,
            errorType: WebSocketMetrics.ErrorType? = null,
            errorCode: String? = null
    ) {
        // getOrPut keeps any medium already present for this key and overwrites its url, ip,
        // handshake and proxy flag.
        val builderMedium = mediums.getOrPut(sendSecValue, { BuilderMedium() })
        builderMedium.metricsBuilder.apply {
            this.url(url).ip(ip).shake_hands(builder.build())
                    .is_proxy_connection(isProxyConnection)
            // Error fields are set only for a real failure type, so when the type here is NONE a
            // later onError still chooses its own.
            if (errorType != null && errorType != WebSocketMetrics.ErrorType.NONE) {
                this.error_code(errorCode).error_type(errorType)
            }
        }
    }

    fun recordSent(
            richByteString: Boolean,
            webSocket: WebSocket,
            byteString: ByteString,
            opcode: Int
    ): Boolean {
        // The flag is returned unchanged on every path, so a caller can wrap a send result with
        // it; bytes are counted only when it is true.
        if (!richByteString) {
            return richByteString
        }
        getSocketKey(webSocket)?.let {
            mediums[it]?.apply {
                // For example, two text frames of 5 and 7 bytes leave the opcode 1 entry with
                // total_send_bytes_length 12 and the time of the second send.
                this.transactions.getOrPut(opcode, { WebSocketTransactionMetrics.Builder() })
                        .apply {
                            send_end_timestamp_usec(TimeUtils.currentTimeMicros())
                            total_send_bytes_length = (total_send_bytes_length ?: 0L) + byteString.size
                        }
            }
        }
        return richByteString
    }

    fun onMessage(webSocket: WebSocket?, text: String?) {
        // The size is the string's character count, and a null message counts as 0.
        recordReceived(webSocket, OPCODE_TEXT, text?.length ?: 0)
    }

    fun onMessage(webSocket: WebSocket?, bytes: ByteString?) {
        recordReceived(webSocket, OPCODE_BINARY, bytes?.size ?: 0)
    }

    fun onClose(webSocket: WebSocket?) {
        webSocket?.let {
            getSocketKey(it)?.let {
                // If no medium exists, getOrPut supplies an empty one, so a report is still sent
                // that carries only the close time.
                mediums.getOrPut(it, { BuilderMedium() }).apply {
                    metricsBuilder.close_timestamp_usec = TimeUtils.currentTimeMicros()
                    mediums.remove(it)
                    reportMetrics(this)
                }
            }
        }
    }

    fun onError(webSocket: WebSocket?, throwable: Throwable?) {
        webSocket?.let {
            getSocketKey(it)?.let {
                mediums.getOrPut(it, { BuilderMedium() }).apply {
                    metricsBuilder.apply {
                        close_timestamp_usec = TimeUtils.currentTimeMicros()
                        error_code = throwable?.toString() ?: "unknow"
                        // A type already set by recordConnection from a handshake failure is kept;
                        // otherwise a ProtocolException maps to WEB_SOCKET and anything else to
                        // NETWORK.
                        if (this.error_type == null || this.error_type ==
                                WebSocketMetrics.ErrorType.NONE
                        ) {
                            this.error_type = if (throwable is ProtocolException) {
                                WebSocketMetrics.ErrorType.WEB_SOCKET
                            } else {
                                WebSocketMetrics.ErrorType.NETWORK
                            }
                        }
                    }
                    mediums.remove(it)
                    reportMetrics(this)
                }
            }
        }
    }

    private fun recordReceived(webSocket: WebSocket?, opcode: Int, size: Int) {
        webSocket?.let {
            getSocketKey(it)?.let {
                // Frames that arrive before recordConnection has created a medium, or after close,
                // are not counted.
                mediums[it]?.apply {
                    this.transactions.getOrPut(opcode, { WebSocketTransactionMetrics.Builder() })
                            .apply {
                                receive_end_timestamp_usec(TimeUtils.currentTimeMicros())
                                total_receive_bytes_length = (total_receive_bytes_length ?: 0L) + size
                            }
                }
            }
        }
    }

    private fun reportMetrics(builderMedium: BuilderMedium) {
        val builder = builderMedium.metricsBuilder
        val transactions = builderMedium.transactions
                .map { it.key to it.value.build() }
                .toMap()
        builder.transaction = transactions
        builder.network_state(ThanosNetworkUtils.getNetworkState())
        builder.network_operator(ThanosNetworkUtils.getNetworkOperator())
        builder.radio_access_technology(ThanosNetworkUtils.getRadioAccessTechnology())

        // The metrics are encoded once here, and the provider lambda only wraps these bytes with
        // the common property it receives, under the message name WebSocketMetrics.
        val object_bytes = builder.build().encode()
        api.addCommonPropertyProvider { common ->
            Thanos.Builder()
                    .common_property(common)
                    .message_name("WebSocketMetrics")
                    .message_bytes(object_bytes.toByteString(0, object_bytes.size))
                    .build()
                    .encode()
        }
    }

    // Reads the private "key" field of RealWebSocket via reflection
    private fun getSocketKey(webSocket: WebSocket): String? {
        // getDeclaredField throws if the field is absent, and get requires the socket to be a
        // RealWebSocket.
        val declaredField = RealWebSocket::class.java.getDeclaredField("key")
        if (!declaredField.isAccessible) {
            declaredField.isAccessible = true
        }
        val key = declaredField.get(webSocket)
        // A value that is not a String yields null, and callers then skip the socket.
        return if (key is String) key else null
    }

    // 中间件
    private class BuilderMedium {
        /**
         * Per-opcode transaction builders, keyed by OPCODE_TEXT or OPCODE_BINARY.
         */
        val transactions = mutableMapOf<Int, WebSocketTransactionMetrics.Builder>()
        val metricsBuilder = WebSocketMetrics.Builder()
    }
}
