// Stand-in for Huawei HMS's HmsInstanceId: the HMS SDK is not served by any registry.
// Plain: without HMS there is no push token.
package com.huawei.hms.aaid

import android.content.Context
import com.huawei.hms.common.ApiException

/**
 * Push token access. With no HMS core on the device there is no token: [getToken] returns null
 * and [deleteToken] has nothing to delete.
 */
class HmsInstanceId private constructor() {
    @Throws(ApiException::class)
    fun getToken(appId: String?, scope: String?): String? = null

    @Throws(ApiException::class)
    fun deleteToken(appId: String?, scope: String?) {}

    companion object {
        private val instance = HmsInstanceId()

        @JvmStatic
        fun getInstance(context: Context): HmsInstanceId = instance
    }
}
