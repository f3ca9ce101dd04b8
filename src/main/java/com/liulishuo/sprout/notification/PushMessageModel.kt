/*
 * Holds one push: resourceId, type and link from the JSON payload, plus title, description and
 * messageId filled in afterwards.
 */
package com.liulishuo.sprout.notification

import com.liulishuo.sprout.SPKeepable

data class PushMessageModel(
    val resourceId: String = "",
    val type: Int = -1,
    val link: String = "",
    var title: String = "",
    var description: String = "",
    var miPushId: String = "",
    var messageId: String = ""
): SPKeepable
