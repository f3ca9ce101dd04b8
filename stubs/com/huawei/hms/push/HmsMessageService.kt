// Stand-in for Huawei HMS Push's HmsMessageService: the HMS push SDK is not served by any
// registry. A plain service: with no HMS on the device nothing ever delivers a token or a message.
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Base of the app's push service (declared in the manifest). The app overrides the two callbacks;
 * this stand-in never calls them, since no HMS core delivers push data here.
 */
open class HmsMessageService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String?) {}

    open fun onMessageReceived(message: RemoteMessage?) {}
}
