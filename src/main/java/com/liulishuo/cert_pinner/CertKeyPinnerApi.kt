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
                // The timestamp is stored only when a failure is reported, so the hour runs
                // from the last report.
                val previous = failureHistory[failure]
                /**
                 * 同样的问题，1 小时只会上报一次
                 */
                if (previous == null || (now - previous) > 3600_000) {
                    failureHistory[failure] = now
                    onPinningFailed(failure)
                }
            }
        }
    }
}
