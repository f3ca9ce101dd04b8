// Stand-in for the Xiaomi push SDK's MiPushMessage: the vendor SDK is not served by any registry.
package com.xiaomi.mipush.sdk

import java.io.Serializable

/**
 * A pass-through push message as the app reads it from the intent extras (it travels as a
 * Serializable): its title, description and id.
 */
class MiPushMessage : Serializable {
    var title: String? = null
    var description: String? = null
    var messageId: String? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
