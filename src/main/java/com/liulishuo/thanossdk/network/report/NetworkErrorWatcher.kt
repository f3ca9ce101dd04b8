/*
 * Counts failed HTTP requests to a fixed list of hosts and, once enough of them pile up in a short
 * window, notifies the network-break listeners and starts a network report. Callers pass each
 * failed request URL to httpErrorHappen. Errors are ignored for unwatched hosts or while the
 * device reports NOT_REACHABLE. Ten errors within five minutes trigger the listeners and the
 * report, at most once every thirty minutes. The error timestamps and lastReportTime are shared
 * state, read and written only under the instance lock.
 */
package com.liulishuo.thanossdk.network.report

import android.os.Handler
import android.os.Looper
import com.liulishuo.thanossdk.api.InitedApi
import com.liulishuo.thanossdk.api.internalApi
import com.liulishuo.thanossdk.utils.ThanosNetworkUtils
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import okhttp3.HttpUrl
import thanos.NetworkTransactionMetricsRequest

class NetworkErrorWatcher(private val watchDomains: List<String>) {

    companion object {
        /**
         * Set only by createInstance; the first call's domain list wins, and later calls just log
         * and return the existing instance with their domains ignored.
         */
        var instance: NetworkErrorWatcher? = null
            private set
        /**
         * Read each time a report is started, so it may be assigned after the instance exists.
         */
        var errorListener: ((errorType: Int) -> Unit)? = null

        fun createInstance(watchDomains: List<String>): NetworkErrorWatcher {
            if (instance == null) {
                instance = NetworkErrorWatcher(watchDomains)
            } else {
                ThanosSelfLog.e { "should not call NetworkErrorWatcher.createInstance() twice" }
            }
            return instance!!
        }

        // 5mins
        private const val ERROR_WINDOW_MS = 1000 * 60 * 5L
        private const val ERROR_COUNT_THRESHOLD = 10

        // 30mins
        private const val REPORT_INTERVAL_MS = 1000 * 60 * 30L
    }

    /**
     * Starting at 0 means the first threshold crossing is never held back by the thirty-minute
     * interval.
     */
    private var lastReportTime = 0L
    private val reportHelper = NetworkReportHelper()

    /**
     * Millisecond timestamps of counted errors, pruned to the last five minutes on every new
     * error.
     */
    private var errors: MutableList<Long> = arrayListOf()

    private val mainHandler = Handler(Looper.getMainLooper())


    fun httpErrorHappen(url: String) {
        val httpUrl = HttpUrl.parse(url) ?: return
        val host = httpUrl.host() ?: return
        // Hosts are matched by exact string equality against the list, so a subdomain of a watched
        // host is not counted.
        if (!watchDomains.contains(host)) return
        val networkState = ThanosNetworkUtils.getNetworkState()
        if (networkState == NetworkTransactionMetricsRequest.NetworkState.NOT_REACHABLE) return

        synchronized(this) {
            val now = System.currentTimeMillis()
            errors.add(now)
            // keep only the errors inside the recent window
            errors.removeAll { now - it > ERROR_WINDOW_MS }
            // Example: errors at 0:00 through 4:50, ten of them, trigger a report; an eleventh at
            // 5:05 first drops the 0:00 entry because it is more than 300000 ms old.
            if (errors.size >= ERROR_COUNT_THRESHOLD && (now - lastReportTime) >= REPORT_INTERVAL_MS
            ) {
                // Listeners run later on the main thread, in iteration order, and the first one
                // returning true stops the rest from being called.
                mainHandler.post {
                    val api = internalApi
                    if (api is InitedApi) {
                        val networkBreakListeners = api.getNetworkBreakListeners()

                        if (networkBreakListeners != null) {
                            val iterator = networkBreakListeners.iterator()
                            while (iterator.hasNext()) {
                                // 返回是否消费该事件，如果消费了，就不再往下传递事件
                                val consumed = iterator.next().onNetworkBreak()
                                if (consumed) {
                                    break
                                }
                            }
                        }
                    }
                }

                // Clearing the list and stamping the time inside the lock keeps a concurrent call
                // from triggering a second report for the same burst.
                this.errors.clear()
                lastReportTime = now
                ThanosSelfLog.e("NetworkReport") {
                    "NetworkErrorWatcher: begin make network report"
                }
                reportHelper.makeReport(errorListener, onFinished = {
                    ThanosSelfLog.e("NetworkReport") {
                        "NetworkErrorWatcher: make Report complete"
                    }
                }, checkCoolDown = true)
            }
        }
    }
}
