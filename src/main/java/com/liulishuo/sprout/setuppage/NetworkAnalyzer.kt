/*
 * Builds a network diagnostic report by probing a fixed list of hosts. For each host, a lazy
 * Single times a system DNS lookup, a TCP connect to port 80 and an HTTPS HEAD request. It runs a
 * bundled traceroute binary only when the connect or HEAD step failed. Single.zip joins the
 * per-host results on the io scheduler and delivers them on the ui scheduler, where they are
 * cached in report. Callers go through requestReport, which hands back the cached report at once,
 * or else signals loading, keeps the latest listener weakly and starts at most one subscription.
 */
package com.liulishuo.sprout.setuppage

import android.util.Log
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.api.applyCertPinner
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.utils.SproutLog
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

object NetworkAnalyzer {

    private const val TAG = "NetworkAnalyzer"

    /**
     * Single.zip keeps this order, so each host's item appears at the same position in the report.
     */
    private val hosts = listOf(
        "api.service.example",
        "account.service.example",
        "mp.weixin.qq.com",
        "static.cdn.example",
        "cc-b.cdn.example",
        "assets.cdn.example",
        "files.cdn.example"
    )
    /**
     * The HEAD step resolves names through Api.dns, while the DNS step below uses Dns.SYSTEM, so
     * the two steps can reach different addresses.
     */
    private val client   = OkHttpClient.Builder().applyCertPinner().dns(Api.dns).build()
    /**
     * Nothing runs until subscription, and onSuccess is the only signal, because every step
     * catches its own exception and stores it as text.
     */
    private val singles  = hosts.map { host ->
        Single.create<TraceItem> {

            var ip      : InetAddress? = null
            // A time of -1 marks a step that did not finish, and each error string holds the
            // message followed by the stack trace.
            var dnsTime                = -1L
            var dnsError: String?      = null
            try {
                val begin = System.currentTimeMillis()
                // Only the first returned address is probed.
                ip        = Dns.SYSTEM.lookup(host).first()
                dnsTime   = System.currentTimeMillis() - begin
            } catch (e: Exception) {
                dnsError = e.message + Log.getStackTraceString(e)
            }

            var connTime  = -1L
            var connError: String? = null
            try {
                val begin = System.currentTimeMillis()
                // When DNS failed, the connect is skipped, but connTime still records the elapsed
                // milliseconds and connError stays null.
                if (ip != null) {
                    Socket().use { socket ->
                        socket.tcpNoDelay = true
                        socket.connect(
                            InetSocketAddress(ip, 80),
                            5_000
                        )
                        // Writing and flushing one byte makes the step cover sending data as well
                        // as the handshake.
                        socket.getOutputStream().write(0x00)
                        socket.getOutputStream().flush()
                    }
                }
                connTime = System.currentTimeMillis() - begin
            } catch (e: Exception) {
                connError = e.message + Log.getStackTraceString(e)
            }

            var headTime = -1L
            var headError: String? = null
            try {
                val begin = System.currentTimeMillis()
                // OkHttp's execute throws only on transport failures, so any HTTP status counts as
                // success here, and the response is closed right away.
                client.newCall(Request.Builder().url("https://$host").head().build()).execute().close()
                headTime = System.currentTimeMillis() - begin
            } catch (e: Exception) {
                headError = e.message + Log.getStackTraceString(e)
            }

            var traceRoute: String? = null
            // Traceroute runs only on failure, because each run can take tens of seconds.
            if (headError != null || connError != null) {
                try {
                    val exec = File(
                        SproutApplication.instance.applicationInfo.nativeLibraryDir,
                        "traceroute.so"
                    )
                    exec.setExecutable(true)
                    SproutLog.d(TAG, "start traceRoute $host")
                    traceRoute = StringBuilder().apply {
                        // Here -m 10 caps the trace at 10 hops.
                        val process = ProcessBuilder(exec.absolutePath, "-m", "10", host).start()
                        try {
                            // readText blocks until the process closes its output, so the
                            // 30-second wait below starts only after that, and its result is not
                            // used.
                            append(process.inputStream.reader().use { r -> r.readText() })

                            waitFor(process, 30, TimeUnit.SECONDS)
                            SproutLog.d(TAG, "end traceRoute $host")
                        } finally {
                            // This kills the child process even when reading or waiting throws.
                            process.destroy()
                        }
                    }.toString()
                } catch (e: Exception) {
                    traceRoute = e.message + Log.getStackTraceString(e)
                }
            }

            it.onSuccess(TraceItem(
                host,
                IpResult(ip?.hostAddress, dnsTime, dnsError, connTime, connError, headTime, headError, traceRoute)
            ))
        }
    }

    interface GetReportListener {
        fun onLoading()
        fun onReport(report: String)
    }

    /**
     * Once report is set it is never cleared, and disposable stays non-null after the first start,
     * so the probes run only once per process.
     */
    private var report                   : String?                     = null
    private var disposable               : Disposable?                 = null
    /**
     * Only the most recently registered listener is notified, and holding it weakly does not keep
     * it alive.
     */
    private var listenerRef              : WeakReference<GetReportListener>? = null

    // Polls the process until it exits or the timeout elapses; returns whether it exited.
    private fun waitFor(process: Process, timeout: Long, unit: TimeUnit): Boolean {
        val start     = System.nanoTime()
        var remaining = unit.toNanos(timeout)
        while (true) {
            try {
                process.exitValue()
                return true
            } catch (e: IllegalThreadStateException) {
                if (remaining > 0L) {
                    // With a 30 s timeout each pass sleeps 100 ms, while 40 ms left gives a sleep
                    // of 41 ms, since the +1 covers the sub-millisecond remainder.
                    Thread.sleep(minOf(TimeUnit.NANOSECONDS.toMillis(remaining) + 1L, 100L))
                }
                remaining = unit.toNanos(timeout) - (System.nanoTime() - start)
                if (remaining <= 0L) {
                    return false
                }
            }
        }
    }

    /** Starts the report (or hands over the one already made) for [config]. */
    fun startAnalyze(config: AnalyzeConfig) = requestReport(config.listener)

    /** Hands [listener] the report, building it first when none has been made yet. */
    fun checkReportResult(listener: GetReportListener) = requestReport(listener)

    fun requestReport(listener: GetReportListener) {
        if (report != null) {
            listener.onReport(report!!)
            return
        }

        // This is called on every request while the probes are still running.
        listener.onLoading()

        listenerRef = WeakReference(listener)

        if (disposable == null) {
            disposable = createReportSubscription()
        }
    }

    /**
     * The zip combiner receives an untyped array, and each element is cast back to TraceItem.
     */
    private fun createReportSubscription() = Single.zip(singles) {
        it.map { v -> v as TraceItem }
    }.subscribeOn(AppSchedulerProvider().io())
        .observeOn(AppSchedulerProvider().ui())
        .subscribe { data, error ->
            try {
                // On error the report becomes the error text, so listeners always receive a
                // string.
                report = if (error != null) error.message + Log.getStackTraceString(error)
                    else data.toString()
                // If the listener has already been collected, the report is still cached for the
                // next requestReport.
                listenerRef?.get()?.onReport(report!!)
            } finally {
                SproutLog.d(TAG, "report = $report")
            }
        }
}
