// Stand-in for the aiedevice SDK's AccountManager: the vendor SDK is not served by any registry.
package com.aiedevice.sdk.account

import android.content.Context

/** The device cloud's account settings; there is no cloud here, so the values go nowhere. */
class AccountManager(context: Context) {
    fun setUserInfo(userId: String, token: String) {}

    fun setDeviceId(deviceId: String) {}
}
