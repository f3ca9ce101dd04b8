package com.liulishuo.cert_pinner

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

inline class CertKeyPinnerApi(val context: Context) {

    /**
     * 初始化方法
     * @param hosts 需要 pinning 的域名的配置
     * @param onPinningFailed pinning 失败回调
     */
    fun init(
        hosts: List<PinnedHost> = PinnedHost.defaultHosts(),
        onPinningFailed: (PinningFailure) -> Unit = PinningFailure::reportToThanos
    ) {
        val failureHistory = ConcurrentHashMap<PinningFailure, Long>()
        // Only the application context is captured by the installed pinner.
        val appContext = context.applicationContext
        PublicKeyPinner.install {
            PublicKeyPinner.create(
                hosts,
                appContext
                    .resources
                    .openRawResource(R.raw.public_key)
            ) { failure ->
                val now = System.currentTimeMillis()
                // put always stores now, so the hour runs from the latest occurrence: a failure
                // repeating within every hour is reported only once.
                val previous = failureHistory.put(failure, now)
                /**
                 * 同样的问题，1 小时只会上报一次
                 */
                if (previous == null || (now - previous) > 3600_000) {
                    onPinningFailed(failure)
                }
            }
        }
    }
}
