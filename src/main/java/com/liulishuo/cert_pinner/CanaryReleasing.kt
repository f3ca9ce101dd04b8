/*
 * Decides canary rollouts for cert pinning and SSL bypass. Each check hashes the identifier into a
 * bucket in [0,1) with its own salt and compares it to a threshold from a cached config.
 * getValidConfig serves the cache while it is under ten minutes old. Once the cache is missing or
 * over five minutes old, it posts one FetchRunnable to a lazily started background thread, and the
 * fetching flag stops duplicate posts.
 */
package com.liulishuo.cert_pinner

import android.os.Handler
import android.os.HandlerThread

internal class CanaryReleasing(val url: String) {

    val backgroundHandler by lazy {
        Handler(HandlerThread("cert_pinner_canary_releasing@${this}").also {
            it.start()
        }.looper)
    }

    var cachedConfig: Pair<CanaryReleasingConfig, Long>? = null

    fun getValidConfig(): CanaryReleasingConfig? = synchronized(this) {
        val fetchedAt = cachedConfig?.second
        if (fetchedAt == null || System.currentTimeMillis() - fetchedAt > 300_000) {
            // 检查是否已经在等待拉取
            // 防止过度拉取
            if (!fetching) {
                val timeStamp = System.currentTimeMillis()
                fetching = true
                backgroundHandler.post(FetchRunnable(timeStamp, this))
            }
        }
        // A config older than ten minutes yields null here, so both checks return false until a
        // refresh lands.
        cachedConfig?.first?.takeIf {
            System.currentTimeMillis() - (cachedConfig?.second ?: 0L) < 600_000
        }
    }

    internal var fetching = false


    fun isEnabledForAndroid(identifier: String): Boolean {
        val threshold: Double = getValidConfig()?.android ?: return false

        val bucket = identifier.bucketForIdentifier() ?: return false
        return bucket < threshold
    }

    fun isBypassSslEnabled(identifier: String): Boolean {
        val threshold: Double = getValidConfig()?.bypassSSL ?: return false

        val bucket = identifier.bucketFor("bypass_ssl") ?: return false
        return bucket < threshold
    }
}
