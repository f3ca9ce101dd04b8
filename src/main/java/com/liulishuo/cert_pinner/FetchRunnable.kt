package com.liulishuo.cert_pinner

import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads the canary config of [releasing] from its URL on the background thread. A config read is
 * stored with [timeStamp], the time the fetch was asked for; a failed fetch keeps the old one. Either
 * way [CanaryReleasing.fetching] is cleared so that a later call may fetch again.
 */
internal class FetchRunnable(private val timeStamp: Long, private val releasing: CanaryReleasing) : Runnable {

    override fun run() {
        val config = runCatching {
            client.newCall(Request.Builder().url(releasing.url).build()).execute().use {
                if (it.isSuccessful) Gson().fromJson(it.body()?.charStream(), CanaryReleasingConfig::class.java) else null
            }
        }.getOrNull()
        synchronized(releasing) {
            if (config != null) releasing.cachedConfig = config to timeStamp
            releasing.fetching = false
        }
    }

    private companion object {
        val client by lazy { OkHttpClient() }
    }
}
