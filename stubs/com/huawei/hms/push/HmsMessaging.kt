// Stand-in for Huawei HMS Push's HmsMessaging: the HMS push SDK is not served by any registry.
// Plain: without HMS, turning push on or off completes as failed.
package com.huawei.hms.push

import android.content.Context
import com.huawei.hmf.tasks.Task
import com.huawei.hms.common.ApiException

/**
 * Push switches of the HMS client. There is no HMS core here, so the switch tasks report failure
 * with an [ApiException] and auto-init has nothing to start.
 */
class HmsMessaging private constructor() {
    fun setAutoInitEnabled(enabled: Boolean) {}

    fun turnOnPush(): Task<Void> = unavailable()

    fun turnOffPush(): Task<Void> = unavailable()

    private fun unavailable(): Task<Void> =
        Task.failed(ApiException(SERVICE_MISSING, "HMS core is not available"))

    companion object {
        private const val SERVICE_MISSING = 1
        private val instance = HmsMessaging()

        @JvmStatic
        fun getInstance(context: Context): HmsMessaging = instance
    }
}
