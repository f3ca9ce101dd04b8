// Stand-in for Huawei HMS Push's RemoteMessage: the HMS push SDK is not served by any registry.
package com.huawei.hms.push

/**
 * A push message as the app's service reads it: the data payload (empty when there is none) and
 * the notification part, if the message carries one.
 */
class RemoteMessage(
    val data: String = "",
    val notification: Notification? = null
) {
    /** The display part of a notification message. */
    class Notification(val title: String?, val body: String?)
}
