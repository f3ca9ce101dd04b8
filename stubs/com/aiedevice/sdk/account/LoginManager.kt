// Stand-in for the aiedevice SDK's LoginManager: the vendor SDK is not served by any registry.
// A device stand-in: login answers with a failure (no device cloud).
package com.aiedevice.sdk.account

import android.content.Context
import com.aiedevice.basic.net.ResultListener

/** Logs in to the device cloud; there is none here, so the listener hears an error. */
class LoginManager(context: Context) {
    fun loginEx(phoneSign: String, loginSign: String, extra: String, listener: ResultListener) {
        listener.onError(NO_SERVICE, "device cloud not available")
    }

    private companion object {
        const val NO_SERVICE = -1
    }
}
