// Stand-in for the Xiaomi push SDK's MiPushMessage: the vendor SDK is not served by any registry.
package com.xiaomi.mipush.sdk

import java.io.Serializable

/**
 * A pass-through push message as the app reads it from the intent extras (it travels as a
 * Serializable): its title, description and id, and the payload ([content]) that the push bridge
 * hands on. Empty, not null, where a message has no such part: the app assigns them to non-null
 * fields.
 */
class MiPushMessage : Serializable {
    var content: String = ""
    var title: String = ""
    var description: String = ""
    var messageId: String = ""

    companion object {
        private const val serialVersionUID = 1L
    }
}
