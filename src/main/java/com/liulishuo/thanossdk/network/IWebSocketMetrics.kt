/*
 * Collects timing, byte-count and error data for one WebSocket connection and hands it off as an
 * encoded WebSocketMetrics protobuf. In Default, handshakeBuilder gathers start, TCP and TLS
 * timestamps and the response code. metricsBuilder gathers the URL, IP, error and close time, and
 * transactionBuilders keeps running byte totals per type. recordUrl starts the clock and
 * recordConnectionIp attaches the handshake. onClose or onFailure then ends the record through
 * writeMessage, which wraps the bytes in a Thanos envelope via api.addCommonPropertyProvider.
 */
package com.liulishuo.thanossdk.network

import com.liulishuo.thanossdk.api.api
import com.liulishuo.thanossdk.utils.ThanosNetworkUtils
import com.liulishuo.thanossdk.utils.TimeUtils
import okio.ByteString.Companion.toByteString
import thanos.Thanos
import thanos.WebSocketHandshake
import thanos.WebSocketMetrics
import thanos.WebSocketTransactionMetrics
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ProtocolException

internal interface IWebSocketMetrics {

    fun recordUrl(url: String)

    fun recordConnectionIp(ip: String, isProxyConnection: Boolean)

    fun recordSentBytes(bytes: Int?)

    fun recordReceivedBytes(bytes: Long?)

    fun recordResponseCode(code: Int)

    fun onTcpConnectStart()

    fun onTcpConnectEnd()

    fun onTlsHandshakeStart()

    fun onTlsHandshakeEnd()

    fun recordReceive(mainThread: Boolean, messageSize: Long?, binary: Boolean?)

    fun onFailure(t: Throwable?)

    fun onIoError(e: IOException?)

    fun onClose()

    class Default : IWebSocketMetrics {

        // Keyed by transaction type: 1 holds sent bytes and text receives, and 2 holds received
        // bytes and binary receives.
        protected val transactionBuilders = mutableMapOf<Int, WebSocketTransactionMetrics.Builder>()
        protected val metricsBuilder = WebSocketMetrics.Builder()
        protected val handshakeBuilder = WebSocketHandshake.Builder()

        override fun recordUrl(url: String) {
            // The handshake start time is stamped here, so recordUrl should be the first call on a
            // connection.
            handshakeBuilder.start_timestamp_usec = TimeUtils.currentTimeMicros()
            metricsBuilder.url(url)
        }

        // Classification: null gives NETWORK, and an InterruptedIOException whose text contains
        // "timeout" also gives NETWORK. Any other exception gives CANCEL. This method overwrites
        // error_type directly, while onFailure keeps an existing non-NONE type, so a type set here
        // survives a later onFailure.
        override fun onIoError(e: IOException?) {
            metricsBuilder.error_code(e?.toString().orUnknown())
            val errorType = when (e) {
                null -> WebSocketMetrics.ErrorType.NETWORK
                is InterruptedIOException -> {
                    if (e.toString().contains("timeout")) {
                        WebSocketMetrics.ErrorType.NETWORK
                    } else {
                        WebSocketMetrics.ErrorType.CANCEL
                    }
                }
                else -> WebSocketMetrics.ErrorType.CANCEL
            }
            if (errorType != WebSocketMetrics.ErrorType.NONE) {
                metricsBuilder.error_type(errorType)
            }
        }

        override fun onTcpConnectStart() {
            handshakeBuilder.tcp_start_timestamp_usec = TimeUtils.currentTimeMicros()
        }

        override fun onTcpConnectEnd() {
            handshakeBuilder.tcp_end_timestamp_usec = TimeUtils.currentTimeMicros()
        }

        override fun recordConnectionIp(ip: String, isProxyConnection: Boolean) {
            // The handshake is built and attached only here. TCP and TLS timings and the response
            // code should therefore be recorded before this call to be part of shake_hands.
            metricsBuilder.ip(ip)
                .shake_hands(handshakeBuilder.build())
                .is_proxy_connection(isProxyConnection)
        }

        override fun onTlsHandshakeStart() {
            handshakeBuilder.tls_start_timestamp_usec = TimeUtils.currentTimeMicros()
        }

        override fun onTlsHandshakeEnd() {
            handshakeBuilder.tls_end_timestamp_usec = TimeUtils.currentTimeMicros()
        }

        override fun recordResponseCode(code: Int) {
            handshakeBuilder.response_code(code.toLong())
        }

        override fun recordReceive(
            mainThread: Boolean,
            messageSize: Long?,
            binary: Boolean?,
        ) {
            // Calls made off the main thread are dropped entirely.
            if (!mainThread) {
                return
            }
            // A null binary flag counts as text, giving type 1.
            val type = if (binary == true) 2 else 1
            val transaction = transactionBuilders.getOrPut(type) { WebSocketTransactionMetrics.Builder() }
            transaction.receive_end_timestamp_usec(TimeUtils.currentTimeMicros())
            // Sizes accumulate, with null treated as 0. For example, text messages of 10 and 20
            // bytes leave total_receive_bytes_length at 30 under key 1.
            transaction.total_receive_bytes_length(
                (transaction.total_receive_bytes_length ?: 0L) + (messageSize ?: 0L)
            )
        }

        override fun recordSentBytes(bytes: Int?) {
            recordTransactionBytes(1, bytes ?: 0)
        }

        override fun recordReceivedBytes(bytes: Long?) {
            recordTransactionBytes(2, bytes?.toInt() ?: 0)
        }

        // Creates the builder on first use of a type, stamps the current time and adds bytes to
        // the running total. A null count from the callers still updates the timestamp but adds 0.
        private fun recordTransactionBytes(type: Int, bytes: Int) {
            val transaction = transactionBuilders.getOrPut(type) { WebSocketTransactionMetrics.Builder() }
            transaction.receive_end_timestamp_usec(TimeUtils.currentTimeMicros())
            transaction.total_receive_bytes_length(
                (transaction.total_receive_bytes_length ?: 0L) + bytes
            )
        }

        override fun onClose() {
            // Closing stamps the end time and emits the record immediately.
            metricsBuilder.close_timestamp_usec(TimeUtils.currentTimeMicros())
            writeMessage()
        }

        override fun onFailure(t: Throwable?) {
            // The error code is the throwable's toString, or "unknown" when the throwable is null.
            // A ProtocolException is typed WEB_SOCKET and anything else NETWORK.
            metricsBuilder.close_timestamp_usec = TimeUtils.currentTimeMicros()
            metricsBuilder.error_code = t?.toString().orUnknown()
            val errorType = when (t) {
                is ProtocolException -> {
                    WebSocketMetrics.ErrorType.WEB_SOCKET
                }
                else -> {
                    WebSocketMetrics.ErrorType.NETWORK
                }
            }
            // An error type already set by onIoError is kept. Only a missing or NONE type is
            // replaced.
            if (metricsBuilder.error_type == null ||
                metricsBuilder.error_type == WebSocketMetrics.ErrorType.NONE
            ) {
                metricsBuilder.error_type = errorType
            }
            writeMessage()
        }

        private fun writeMessage() {
            // Every accumulated transaction builder is built into a map with the same keys.
            metricsBuilder.transaction = transactionBuilders.mapValues { it.value.build() }
            metricsBuilder.network_state(ThanosNetworkUtils.getNetworkState())
                .network_operator(ThanosNetworkUtils.getNetworkOperator())
                .radio_access_technology(ThanosNetworkUtils.getRadioAccessTechnology())
            // The payload is encoded before the provider lambda is registered, so the lambda
            // captures these fixed bytes, not the live builders.
            val protoBytes = metricsBuilder.build().encode()
            // The provider wraps the bytes in a Thanos message named "WebSocketMetrics" together
            // with whatever common property it is given, and returns the encoded envelope.
            api.addCommonPropertyProvider { commonProperty ->
                Thanos.Builder()
                    .common_property(commonProperty)
                    .message_name("WebSocketMetrics")
                    .message_bytes(protoBytes.toByteString(0, protoBytes.size))
                    .build()
                    .encode()
            }
        }

        // Substitutes "unknown" for a null string so that error_code is never left null.
        private fun String?.orUnknown(): String = this ?: "unknown"
    }
}
