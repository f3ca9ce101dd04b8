/*
 * Collects timing, size and error metrics for each OkHttp call from its event callbacks and queues
 * them as one encoded NetworkMetrics message per call. createEventListener gives each call its own
 * listener when the feature is enabled. The callbacks fill a set of builders for the current
 * transaction, meaning one request and response hop. responseBodyEnd appends that hop to the
 * call's NetworkMetrics builder and, after a redirect, swaps in fresh builders for the next hop.
 * callEnd or callFailed sends the accumulated metrics once and drops the listener from a shared
 * list, which the companion walks to flag live calls when the app goes to the background.
 */
package com.liulishuo.thanossdk.network

import com.liulishuo.thanossdk.api.api
import com.liulishuo.thanossdk.interfaces.ApplicationStateListener
import com.liulishuo.thanossdk.network.report.NetworkErrorWatcher
import com.liulishuo.thanossdk.utils.ControlFeatureStateUtils
import com.liulishuo.thanossdk.utils.ThanosNetworkUtils
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import com.liulishuo.thanossdk.utils.TimeUtils
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.connection.RealConnection
import okio.ByteString
import thanos.NetworkMetrics
import thanos.NetworkTransactionMetrics
import thanos.NetworkTransactionMetricsCommonSize
import thanos.NetworkTransactionMetricsRequest
import thanos.NetworkTransactionMetricsResponse
import thanos.Thanos

/**
 * The five transaction builders hold the hop in progress and are replaced after each redirect.
 * isRedirect says the last response was a redirect. isSameConnection says a hop already finished
 * on the connection still held. isReusedConnection is stored into each transaction.
 * isSendNetworkMetrics blocks a second send. mRedirectSum counts redirect responses that were read
 * to the end. All timestamps are microseconds.
 */
class HttpEventListener(
    private val mNetworkMetricsBuilder: NetworkMetrics.Builder,
    private var mNetworkTransactionMetricsBuilder: NetworkTransactionMetrics.Builder,
    private var mNetworkTransactionMetricsRequestCommonSizeBuilder: NetworkTransactionMetricsCommonSize.Builder,
    private var mNetworkTransactionMetricsResponseCommonSizeBuilder: NetworkTransactionMetricsCommonSize.Builder,
    private var mNetworkTransactionMetricsRequestBuilder: NetworkTransactionMetricsRequest.Builder,
    private var mNetworkTransactionMetricsResponseBuilder: NetworkTransactionMetricsResponse.Builder,
    private var isRedirect: Boolean,
    private var isSameConnection: Boolean,
    private var isReusedConnection: Boolean,
    private var isSendNetworkMetrics: Boolean,
    private var mRedirectSum: Int
) : EventListener() {

    init {
        // Registering at construction lets onForegroundChanged reach this call until callEnd or
        // callFailed removes it.
        eventListenerRecords.add(this)
    }

    /**
     * Holds a redirect's Location header until the next requestHeadersStart uses it as the hop
     * URL, then is cleared so later hops fall back to the call URL.
     */
    private var redirectUrl: String? = null

    companion object : ApplicationStateListener {
        /**
         * Listeners are added and removed from call threads while onForegroundChanged iterates the
         * list, so the iteration locks on the list itself.
         */
        private val eventListenerRecords = Collections.synchronizedList(mutableListOf<HttpEventListener>())

        val TAG = "HttpEventListener"

        /**
         * Lets in-flight calls learn that the app went to the background.
         */
        fun register() {
            // The companion object is the listener, so a single registration covers every live
            // call.
            api.registerApplicationStateListener(this)
        }

        override fun onForegroundChanged(isForeground: Boolean) {
            // Only the move to background is recorded; returning to the foreground never clears
            // the flag, so once set it stays true for that call.
            if (isForeground) {
                return
            }

            synchronized(eventListenerRecords) {
                for (eventListener in eventListenerRecords) {
                    eventListener.mNetworkMetricsBuilder.app_on_background = true
                }
            }
        }

        /**
         * Forgets the calls in flight; their metrics are still sent when they finish.
         */
        fun resetListeners() {
            eventListenerRecords.clear()
        }

        fun createEventListener(call: Call?): EventListener {
            // When metrics are disabled, OkHttp's no-op listener is returned, nothing is
            // registered and nothing is sent.
            return if (ControlFeatureStateUtils.isNetworkMetricsEnabled()) {
                // app_on_background starts from the current app state, and the call's start time
                // is stamped before callStart fires.
                val networkMetricsBuilder =
                    NetworkMetrics.Builder().app_on_background(!api.isAppForeground())
                networkMetricsBuilder.request_start_timestamp_usec = TimeUtils.currentTimeMicros()
                ThanosSelfLog.d(TAG) { "callUrl = ${call?.request()?.url()}" }
                // All flags start false and the redirect count starts at 0.
                HttpEventListener(
                    networkMetricsBuilder,
                    NetworkTransactionMetrics.Builder(),
                    NetworkTransactionMetricsCommonSize.Builder(),
                    NetworkTransactionMetricsCommonSize.Builder(),
                    NetworkTransactionMetricsRequest.Builder(),
                    NetworkTransactionMetricsResponse.Builder(),
                    false,
                    false,
                    false,
                    false,
                    0
                )
            } else {
                EventListener.NONE
            }
        }
    }

    /**
     * Stamps fetch start for the first hop and defaults the error type to NONE, which later
     * callbacks may overwrite with HTTP, CANCEL or NETWORK; the final let { } makes the expression
     * Unit to match the override.
     */
    override fun callStart(call: Call?) = mNetworkTransactionMetricsBuilder
        .let { builder -> builder.fetch_start_timestamp_usec = TimeUtils.currentTimeMicros() }
        .also { mNetworkTransactionMetricsResponseBuilder.error_type(NetworkTransactionMetricsResponse.ErrorType.NONE) }
        .let { }

    override fun dnsStart(call: Call?, domainName: String?) {
        // Redirect hops get no callStart, so fetch start is restamped here; connectionAcquired
        // restamps it again later, and that later value is the one kept.
        if (isRedirect) {
            mNetworkTransactionMetricsBuilder.fetch_start_timestamp_usec = TimeUtils.currentTimeMicros()
        }
        mNetworkTransactionMetricsBuilder.dns_start_lookup_timestamp_usec = TimeUtils.currentTimeMicros()
    }

    override fun dnsEnd(call: Call?, domainName: String?, inetAddressList: MutableList<InetAddress>?) {
        // A literal IP address needs no DNS lookup
        if (ThanosNetworkUtils.isIpAddress(domainName)) {
            mNetworkTransactionMetricsBuilder.dns_start_lookup_timestamp_usec = 0L
            mNetworkTransactionMetricsBuilder.dns_end_lookup_timestamp_usec = 0L
        } else {
            mNetworkTransactionMetricsBuilder.dns_end_lookup_timestamp_usec = TimeUtils.currentTimeMicros()
        }
    }

    /**
     * The TCP span runs from connectStart to connectEnd and so encloses the TLS span recorded
     * between the secure-connect callbacks.
     */
    override fun connectStart(call: Call?, inetSocketAddress: InetSocketAddress?, proxy: Proxy?) =
        mNetworkTransactionMetricsBuilder
            .tcp_start_timestamp_usec(TimeUtils.currentTimeMicros())
            .let { }

    override fun secureConnectStart(call: Call?) = mNetworkTransactionMetricsBuilder
        .tls_start_timestamp_usec(TimeUtils.currentTimeMicros())
        .let { }

    override fun secureConnectEnd(call: Call?, handshake: Handshake?) = mNetworkTransactionMetricsBuilder
        .tls_end_timestamp_usec(TimeUtils.currentTimeMicros())
        .let { }

    override fun connectEnd(call: Call?, inetSocketAddress: InetSocketAddress?, proxy: Proxy?, protocol: Protocol?) =
        mNetworkTransactionMetricsBuilder
            .tcp_end_timestamp_usec(TimeUtils.currentTimeMicros())
            .let { }

    override fun connectFailed(
        call: Call?,
        inetSocketAddress: InetSocketAddress?,
        proxy: Proxy?,
        protocol: Protocol?,
        ioe: IOException?
    ) {
        // Records the address that was tried; connectionAcquired overwrites it with the route that
        // finally succeeds.
        mNetworkTransactionMetricsRequestBuilder.ip(inetSocketAddress?.address?.hostAddress.orUnknown())
        mNetworkTransactionMetricsBuilder.is_proxy_connection(Proxy.NO_PROXY != proxy)
    }

    override fun connectionAcquired(call: Call?, connection: Connection?) {
        if (isRedirect) {
            mNetworkTransactionMetricsBuilder.fetch_start_timestamp_usec = TimeUtils.currentTimeMicros()
        }

        if (connection is RealConnection) {
            // A RealConnection with successCount above zero counts as reused. For other Connection
            // types the flag keeps its earlier value, which responseBodyEnd may already have set.
            isReusedConnection = connection.successCount > 0
        }

        // A reused connection skips DNS, TCP and TLS
        if (isReusedConnection) {
            mNetworkTransactionMetricsBuilder.dns_start_lookup_timestamp_usec = 0L
            mNetworkTransactionMetricsBuilder.dns_end_lookup_timestamp_usec = 0L
            mNetworkTransactionMetricsBuilder.tls_start_timestamp_usec = 0L
            mNetworkTransactionMetricsBuilder.tls_end_timestamp_usec = 0L
            mNetworkTransactionMetricsBuilder.tcp_start_timestamp_usec = 0L
            mNetworkTransactionMetricsBuilder.tcp_end_timestamp_usec = 0L
        }

        // Proxy use and IP come from the acquired connection's route and replace any values
        // written by connectFailed.
        mNetworkTransactionMetricsBuilder.is_proxy_connection(Proxy.NO_PROXY != connection?.route()?.proxy())

        mNetworkTransactionMetricsRequestBuilder.ip(connection?.route()?.socketAddress()?.address?.hostAddress.orUnknown())
    }

    override fun requestHeadersStart(call: Call?) = mNetworkTransactionMetricsBuilder
        .let { builder ->
            builder.request_start_timestamp_usec = TimeUtils.currentTimeMicros()

            // If an earlier hop finished on this still-held connection, none of the DNS or connect
            // callbacks ran, so fetch start is taken here.
            if (isSameConnection) {
                builder.fetch_start_timestamp_usec = TimeUtils.currentTimeMicros()
            }
        }
        .also {
            // The network environment is sampled when each hop starts sending, so every
            // transaction gets its own snapshot.
            mNetworkTransactionMetricsRequestBuilder.network_operator = ThanosNetworkUtils.getNetworkOperator()
            mNetworkTransactionMetricsRequestBuilder.network_state = ThanosNetworkUtils.getNetworkState()
            mNetworkTransactionMetricsRequestBuilder.radio_access_technology = ThanosNetworkUtils.getRadioAccessTechnology()

            // call.request() keeps the original URL across redirects, so a stored Location header
            // replaces it for redirect hops.
            mNetworkTransactionMetricsRequestBuilder.url = call?.request()?.url()?.toString().orUnknown()

            redirectUrl?.let {
                mNetworkTransactionMetricsRequestBuilder.url = it
                redirectUrl = null
            }
        }
        .let { }

    /**
     * Header size comes from OkHttp's byte count of the headers, or 0 when the request is absent.
     */
    override fun requestHeadersEnd(call: Call?, request: Request?) =
        mNetworkTransactionMetricsRequestCommonSizeBuilder
            .header_length(request?.headers()?.byteCount().longOrZero())
            .let { }

    override fun requestBodyEnd(call: Call?, byteCount: Long) = mNetworkTransactionMetricsRequestCommonSizeBuilder
        .body_length(byteCount)
        .let { }

    /**
     * requestBodyEnd does not fire for a request without a body, so a null body length counts as
     * 0; for example, 120 header bytes and no body give a total of 120.
     */
    override fun responseHeadersStart(call: Call?) =
        mNetworkTransactionMetricsRequestCommonSizeBuilder
            .let { builder ->
                builder.total_length(builder.body_length.longOrZero() + builder.header_length.longOrZero())
            }
            .also {
                // The request end is stamped when response headers begin, so the send phase covers
                // everything up to the server's first reply.
                mNetworkTransactionMetricsBuilder.request_end_timestamp_usec = TimeUtils.currentTimeMicros()
            }
            .let { }

    /**
     * The trace id is read from the response header, or stored as unknown when it is absent.
     */
    override fun responseHeadersEnd(call: Call?, response: Response?) =
        mNetworkTransactionMetricsResponseBuilder
            .x_b3_trace_id(response?.header("X-B3-Traceid").orUnknown())
            .also {
                mNetworkTransactionMetricsBuilder.network_protocol_name(response?.protocol()?.name.orUnknown())

                // A null response counts as not redirected; otherwise the Location header is saved
                // for the next hop's URL.
                isRedirect = (response != null) && response.isRedirect
                if (isRedirect) {
                    response?.header("Location")?.let { redirectUrl = it }
                }

                response?.run {
                    // receivedResponseAtMillis is in milliseconds, so it is scaled to
                    // microseconds; 5 ms becomes 5000 µs.
                    mNetworkTransactionMetricsBuilder.response_start_timestamp_usec = receivedResponseAtMillis() * 1000
                }
                mNetworkTransactionMetricsResponseCommonSizeBuilder.header_length(response?.headers()?.byteCount().longOrZero())

                val code = response?.code().intOrZero()
                // Any code outside 200..399, including 0 for a missing response, marks an HTTP
                // error; a 302 keeps NONE and a 404 becomes HTTP.
                if (!(0 <= code && code in 200..399)) {
                    mNetworkTransactionMetricsResponseBuilder.error_type(NetworkTransactionMetricsResponse.ErrorType.HTTP)
                }

                // error_code stores the status message text, while status_code stores the number.
                mNetworkTransactionMetricsResponseBuilder.error_code(response?.message().orUnknown())
                mNetworkTransactionMetricsResponseBuilder.status_code(response?.code().intOrZero())
            }
            .let { }

    /**
     * Marks the end of one hop. The steps run in order: flag a cancel, total the sizes, decide
     * reuse, append the hop, mark the connection as held, and reset the builders after a redirect.
     */
    override fun responseBodyEnd(call: Call?, byteCount: Long) =
        mNetworkTransactionMetricsBuilder
            .response_end_timestamp_usec(TimeUtils.currentTimeMicros())
            .also {
                if (call?.isCanceled() == true) {
                    mNetworkTransactionMetricsResponseBuilder.error_type(NetworkTransactionMetricsResponse.ErrorType.CANCEL)
                }

                mNetworkTransactionMetricsResponseCommonSizeBuilder.body_length(byteCount)
                mNetworkTransactionMetricsResponseCommonSizeBuilder.total_length(
                    mNetworkTransactionMetricsResponseCommonSizeBuilder.header_length.longOrZero()
                            + mNetworkTransactionMetricsResponseCommonSizeBuilder.body_length.longOrZero()
                )

                // A hop finishing while an earlier hop's connection is still held was carried on
                // that same connection.
                if (isSameConnection) {
                    isReusedConnection = true
                }

                // A cancelled hop is not appended here; callFailed appends the current builders
                // when it runs.
                if (call?.isCanceled() != true) {
                    addTransactionMetrics()
                }

                // connectionReleased clears this, so it stays true only while the next hop keeps
                // the same connection.
                isSameConnection = true

                // A redirect starts a new transaction with fresh builders
                if (isRedirect) {
                    mNetworkTransactionMetricsBuilder = NetworkTransactionMetrics.Builder()
                    mNetworkTransactionMetricsRequestCommonSizeBuilder = NetworkTransactionMetricsCommonSize.Builder()
                    mNetworkTransactionMetricsResponseCommonSizeBuilder = NetworkTransactionMetricsCommonSize.Builder()
                    mNetworkTransactionMetricsRequestBuilder = NetworkTransactionMetricsRequest.Builder()
                    mNetworkTransactionMetricsResponseBuilder = NetworkTransactionMetricsResponse.Builder()
                    // Counts every redirect response read to the end, including a final one that
                    // was not followed; for example, a 302 followed by a 200 gives 1.
                    mRedirectSum++
                }
            }
            .let { }

    override fun callFailed(call: Call?, ioe: IOException?) {
        // The URL is set from the call here because a failure may come before requestHeadersStart,
        // which would otherwise set it.
        mNetworkTransactionMetricsRequestBuilder.url(call?.request()?.url()?.toString().orUnknown())

        mNetworkTransactionMetricsRequestBuilder.network_operator = ThanosNetworkUtils.getNetworkOperator()
        mNetworkTransactionMetricsRequestBuilder.network_state = ThanosNetworkUtils.getNetworkState()
        mNetworkTransactionMetricsRequestBuilder.radio_access_technology = ThanosNetworkUtils.getRadioAccessTechnology()

        mNetworkTransactionMetricsResponseBuilder.error_code(ioe?.toString().orUnknown())

        // A cancelled call whose interrupt mentions timeout counts as NETWORK, any other cancelled
        // call counts as CANCEL, and a call that was not cancelled always counts as NETWORK.
        if (call?.isCanceled() == true && ioe != null) {
            if (ioe is InterruptedIOException) {
                if (ioe.toString().contains("timeout")) {
                    mNetworkTransactionMetricsResponseBuilder.error_type(NetworkTransactionMetricsResponse.ErrorType.NETWORK)
                } else {
                    mNetworkTransactionMetricsResponseBuilder.error_type(NetworkTransactionMetricsResponse.ErrorType.CANCEL)
                }
            } else {
                mNetworkTransactionMetricsResponseBuilder.error_type(NetworkTransactionMetricsResponse.ErrorType.CANCEL)
            }
        } else {
            mNetworkTransactionMetricsResponseBuilder.error_type(NetworkTransactionMetricsResponse.ErrorType.NETWORK)
        }

        // The failed hop is appended with whatever its builders hold, then sent and deregistered
        // just as in callEnd.
        addTransactionMetrics()

        sendNetworkMetrics()

        eventListenerRecords.remove(this)
    }

    override fun connectionReleased(call: Call?, connection: Connection?) {
        // Ends the same-connection chain, so the next hop's fetch start comes from connect or DNS
        // events instead.
        isSameConnection = false
    }

    override fun callEnd(call: Call?) {
        // callEnd fires once, after the last hop, so metrics are sent here even when the final
        // response is a redirect that was not followed. The listener is deregistered.
        sendNetworkMetrics()

        eventListenerRecords.remove(this)
    }

    /**
     * Builds the nested request and response messages first and freezes the current reuse flag
     * into the transaction; the builders themselves are left intact.
     */
    private fun addTransactionMetrics() {
        mNetworkMetricsBuilder.network_transaction_metrics.add(
            mNetworkTransactionMetricsBuilder
                .request(
                    mNetworkTransactionMetricsRequestBuilder
                        .common_size(mNetworkTransactionMetricsRequestCommonSizeBuilder.build())
                        .build()
                )
                .response(
                    mNetworkTransactionMetricsResponseBuilder
                        .common_size(mNetworkTransactionMetricsResponseCommonSizeBuilder.build())
                        .build()
                )
                .is_reused_connection(isReusedConnection)
                .build()
        )
    }

    private fun sendNetworkMetrics() {
        // The flag makes sure metrics are sent at most once per listener, however many of callEnd
        // and callFailed run.
        if (isSendNetworkMetrics) {
            return
        }

        isSendNetworkMetrics = true

        // Only the last hop's error type is checked; on a network error the watcher is notified,
        // keyed by the first recorded transaction's URL.
        if (mNetworkTransactionMetricsResponseBuilder.error_type == NetworkTransactionMetricsResponse.ErrorType.NETWORK) {
            val records = mNetworkMetricsBuilder.network_transaction_metrics
            val status = records.firstOrNull()
            val cache_key = status?.request?.url ?: ""
            val watcher = NetworkErrorWatcher.instance
            if (watcher != null) {
                watcher.httpErrorHappen(cache_key)
            }
        }

        // The call's end time is stamped when the metrics are sent, not when the last hop
        // finished.
        val networkMetrics = mNetworkMetricsBuilder
            .redirect_count(mRedirectSum)
            .request_end_timestamp_usec(TimeUtils.currentTimeMicros())
            .build()

        if (ThanosSelfLog.isEnabled()) {
            printNetwork(networkMetrics)
        }

        // The metrics are encoded once here and captured; api supplies the common property when it
        // runs the lambda, which wraps them in a Thanos envelope named NetworkMetrics.
        api.addCommonPropertyProvider { commonProperty ->
            Thanos.Builder()
                .common_property(commonProperty)
                .message_name("NetworkMetrics")
                .message_bytes(ByteString.of(*networkMetrics.encode()))
                .build()
                .encode()
        }
    }

    /**
     * Expects milliseconds; a new formatter is built for every call instead of one being shared.
     */
    private fun formatTimestamp(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        return sdf.format(Date(timestamp))
    }

    /**
     * Runs only when self-logging is enabled. Each duration divides both microsecond stamps by
     * 1000 before subtracting, so the parts are truncated separately; a TCP start of 1_000_500 µs
     * and an end of 1_020_400 µs print 20 ms.
     */
    private fun printNetwork(mNetworkMetrics: NetworkMetrics) {
        ThanosSelfLog.d(TAG) { mNetworkMetrics.toString() }

        ThanosSelfLog.d(TAG) {
            StringBuilder()
                .append("\n")
                .append("Timing:\n")
                .append("任务总耗时:  ")
                .append(
                    "%s".format(
                        "${(mNetworkMetrics.request_end_timestamp_usec.longOrZero() / 1000 -
                                mNetworkMetrics.request_start_timestamp_usec.longOrZero() / 1000).toString()})ms"
                    )
                )
                .append("\n")

                .append("app_on_background：${mNetworkMetrics.app_on_background} \n")

                .also {
                    // Prints one block per recorded hop, in the order the hops were appended.
                    for (metrics in mNetworkMetrics.network_transaction_metrics) {
                        it.append("   当前请求: ${metrics.request.url}\n")
                        it.append("   开始请求时间: ${formatTimestamp(metrics.fetch_start_timestamp_usec.longOrZero() / 1000)}\n")
                        it.append(
                            "   DNS 解析耗时: ${metrics.dns_end_lookup_timestamp_usec.longOrZero() / 1000 -
                                    metrics.dns_start_lookup_timestamp_usec.longOrZero() / 1000}ms\n"
                        )
                        it.append(
                            "   TCP 建连耗时(包括 TLS 握手时间): ${metrics.tcp_end_timestamp_usec.longOrZero() / 1000 -
                                    metrics.tcp_start_timestamp_usec.longOrZero() / 1000}ms\n"
                        )
                        it.append(
                            "   TLS 握手耗时: ${metrics.tls_end_timestamp_usec.longOrZero() / 1000 -
                                    metrics.tls_start_timestamp_usec.longOrZero() / 1000}ms\n"
                        )
                        it.append(
                            "   客户端发送HTTP请求到服务器所耗费的时间: ${metrics.request_end_timestamp_usec.longOrZero() / 1000 -
                                    metrics.request_start_timestamp_usec.longOrZero() / 1000}ms\n"
                        )
                        // Time to first byte subtracts the request end from OkHttp's receive time,
                        // which has only millisecond precision.
                        it.append(
                            "   响应报文首字节到达时间: ${metrics.response_start_timestamp_usec.longOrZero() / 1000 -
                                    metrics.request_end_timestamp_usec.longOrZero() / 1000}ms\n"
                        )
                        it.append(
                            "   客户端从开始接收数据到接收完所有数据的时间: ${metrics.response_end_timestamp_usec.longOrZero() / 1000 -
                                    metrics.response_start_timestamp_usec.longOrZero() / 1000}ms\n"
                        )
                        // Hop duration runs from fetch start to body end, so for a reused
                        // connection it has no DNS or connect time in it.
                        it.append(
                            "   当前请求网络耗时: ${metrics.response_end_timestamp_usec.longOrZero() / 1000 -
                                    metrics.fetch_start_timestamp_usec.longOrZero() / 1000}ms\n"
                        )
                    }
                }
                .toString()
        }
    }

    /**
     * Treats a missing number as 0 so that sums and differences still work.
     */
    private fun Int?.intOrZero() = this ?: 0

    private fun Long?.longOrZero() = this ?: 0L

    /**
     * Missing strings are stored as unknown instead of being left unset.
     */
    private fun String?.orUnknown() = this ?: "unknown"
}
