// Stand-in for the maker's device-id library (FetchIDService): no registry serves it.
// Written from the app's calls: a service the app starts once an OAID is known.
package com.liulishuo.lingoid

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

/**
 * The background service that collects device ids. With no id provider there is nothing to
 * collect, so it stops itself as soon as it starts. It runs only where the manifest declares it.
 */
class FetchIDService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        private const val TAG = "FetchIDService"

        @JvmStatic
        fun start(context: Context?) {
            if (context == null) return
            try {
                context.startService(Intent(context, FetchIDService::class.java))
            } catch (e: RuntimeException) {
                // Background start limits (API 26+) or a missing declaration: nothing to fetch anyway.
                Log.w(TAG, "not started", e)
            }
        }
    }
}
