/*
 * Carries user-change notices through a broadcast action: sendUserChanged broadcasts it, and each
 * registered receiver reads the stored user id and passes it to InternalApi.
 */
package com.liulishuo.thanossdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.liulishuo.thanossdk.api.getInternalApi
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

/**
 * 1. 监听其他二方包改变用户的渠道
 * 2. 告知各个二方包用户改变的渠道
 */
class ThanosBroadcastReceiver : BroadcastReceiver() {

    val TAG = "ThanosBroadcastReceiver"

    companion object {
        const val ACTION_USER_CHANGED = "thanos.process.intent.action.USER_CHANGED"

        fun register(context: Context) {
            // Each call registers a new receiver with no permission and no handler, so onReceive
            // runs on the main thread, and registering twice handles each broadcast twice.
            context.registerReceiver(
                ThanosBroadcastReceiver(),
                IntentFilter(ACTION_USER_CHANGED), null, null
            )
        }

        /**
         * 告知用户改变的渠道
         */
        fun sendUserChanged(context: Context) {
            // Sends an implicit broadcast with no target package, carrying no extras; receivers
            // reload the id themselves.
            context.sendBroadcast(Intent(ACTION_USER_CHANGED))
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Reports receipt to the analytics push tracking helper before any handling.
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
        when (intent.action) {
            ACTION_USER_CHANGED -> {
                try {
                    ThanosSelfLog.v(TAG, "onReceive${intent.action}")
                    // A stored id of "123" becomes 123L; a missing stored id passes null on.
                    val deviceIdentifier = getInternalApi()
                        ?.getStoredUserId(context)?.toLong()
                    getInternalApi()?.updateUserIdInternal(
                        context,
                        deviceIdentifier
                    )
                } catch (e: NumberFormatException) {
                    // A non-numeric stored id, such as "abc", makes toLong throw, so the user id
                    // is reset to null instead.
                    getInternalApi()?.updateUserIdInternal(
                        context,
                        null
                    )
                    ThanosSelfLog.e(
                        TAG
                    ) { "onReceive error: $e" }
                }

            }
        }
    }
}
