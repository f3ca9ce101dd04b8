// Stand-in for the Xiaomi push SDK's MiPushClient: the vendor SDK (MiPush) is not served by any
// registry. Plain: there is no Xiaomi push service here, so registration never completes, there is
// no register id, and alias, topic and switch calls have nothing to reach.
package com.xiaomi.mipush.sdk

import android.content.Context

/**
 * The entry point of Xiaomi push, only the calls the app's bridge makes. With no push service,
 * [registerPush] starts nothing (no register result is ever delivered to a [PushMessageReceiver])
 * and [getRegId] stays null.
 */
object MiPushClient {
    /** The command name of a register result ([MiPushCommandMessage.command]). */
    const val COMMAND_REGISTER = "register"

    /** Registers the app with the push service; none is present here. */
    @JvmStatic
    fun registerPush(context: Context, appId: String, appKey: String) {}

    /** Unregisters; nothing is registered. */
    @JvmStatic
    fun unregisterPush(context: Context) {}

    /** The register id after a successful registration; there is none here. */
    @JvmStatic
    fun getRegId(context: Context): String? = null

    /** Sets an alias of this device; nothing is registered to receive it. */
    @JvmStatic
    fun setAlias(context: Context, alias: String, category: String?) {}

    /** Subscribes this device to a topic; nothing is registered to receive it. */
    @JvmStatic
    fun subscribe(context: Context, topic: String, category: String?) {}

    @JvmStatic
    fun enablePush(context: Context) {}

    @JvmStatic
    fun disablePush(context: Context) {}
}
