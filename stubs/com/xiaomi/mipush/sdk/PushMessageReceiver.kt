// Stand-in for the Xiaomi push SDK's PushMessageReceiver: the vendor SDK (MiPush) is not served by
// any registry. Plain: no Xiaomi push service sends broadcasts here, so the callbacks are only
// reached when something calls them directly.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Base of an app's Xiaomi push receiver: the SDK decodes its broadcasts into these callbacks. The
 * stand-in has no broadcasts to decode, so [onReceive] does nothing and the callbacks are empty
 * until a subclass overrides them.
 */
abstract class PushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}

    /** A pass-through (data) message; the app builds any notification itself. */
    open fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {}

    /** A notification message was shown by the system. */
    open fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {}

    /** A notification message was tapped. */
    open fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {}

    /** The result of [MiPushClient.registerPush]: code 0 with the register id as first argument. */
    open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {}
}
