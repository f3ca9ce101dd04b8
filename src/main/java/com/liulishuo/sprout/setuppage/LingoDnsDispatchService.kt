/*
 * Lets one process ask another for DNS results. getDnsFromCache packs a domain and a
 * ResultReceiver into an Intent and starts this service, whose onStartCommand resolves the domain
 * through LingoDnsProvider and sends the addresses back in a Bundle under "ips". The caller blocks
 * on a latch that the receiver releases. Receiver callbacks run on a shared HandlerThread that is
 * started lazily.
 */
package com.liulishuo.sprout.setuppage

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.ResultReceiver
import com.liulishuo.sprout.utils.SproutLog
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class LingoDnsDispatchService : Service() {

    /**
     * Start-only service: binding is not supported, so this returns null.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.apply {
            // Both the domain and the receiver must be present; if either is missing, nothing is
            // sent and the caller's wait runs out.
            getStringExtra("domain")?.also { domain ->
                getParcelableExtra<ResultReceiver>("resultReceiver")?.also { resultReceiver ->
                    val bundle = Bundle()
                    // A null result from getDnsList still yields an empty list, so the receiver
                    // always gets an "ips" entry once this branch runs.
                    val ips = ArrayList<String>()
                    LingoDnsProvider.getDnsList(domain)?.forEach { ips.add(it) }
                    bundle.putStringArrayList("ips", ips)
                    resultReceiver.send(0, bundle)
                }
            }
        }
        return Service.START_STICKY
    }

    companion object {

        /**
         * Callbacks are delivered on this background looper rather than the calling thread, so a
         * caller blocked in await can still be released; it is created and started once, on first
         * use.
         */
        private val handlerThread by lazy {
            HandlerThread(LingoDnsDispatchService::class.java.name).apply {
                start()
            }
        }

        /**
         * Asks the service (running in the main process) for the cached IPs of [domain],
         * waiting at most 100 ms for the answer.
         */
        fun getDnsFromCache(
            context: Context,
            domain: String
        ): List<String>? {
            try {
                SproutLog.d(LingoDnsProvider::class.java.name, "getDnsFromCache domain = $domain")
                val lock = CountDownLatch(1)
                // Written from the handler thread inside onReceiveResult and read here after the
                // await.
                var ips: List<String>? = null
                val intent = Intent(context, LingoDnsDispatchService::class.java).apply {
                    putExtra("domain", domain)
                    putExtra("resultReceiver", object : ResultReceiver(Handler(handlerThread.looper)) {
                        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                            ips = resultData?.getStringArrayList("ips")
                            lock.countDown()
                        }
                    })
                }
                context.startService(intent)
                // Waits at most 100 ms; on timeout the method still returns ips, which stays null
                // unless the reply has already arrived.
                if (lock.await(100, TimeUnit.MILLISECONDS)) {
                    SproutLog.d(
                        LingoDnsProvider::class.java.name,
                        "getDnsFromCache ips = ${ips?.joinToString() ?: ""}"
                    )
                } else {
                    SproutLog.d(LingoDnsProvider::class.java.name, "getDnsFromCache lock timeout")
                }
                return ips
            } catch (e: Exception) {
                // Any exception thrown while sending or waiting is logged and turns into a null
                // result.
                SproutLog.e(LingoDnsProvider::class.java.name, "getDnsFromCache", e)
            }
            return null

        }

    }
}
