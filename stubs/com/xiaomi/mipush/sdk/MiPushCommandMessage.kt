// Stand-in for the Xiaomi push SDK's MiPushCommandMessage: the vendor SDK (MiPush) is not served by
// any registry.
package com.xiaomi.mipush.sdk

import java.io.Serializable

/**
 * The result of a push command such as [MiPushClient.COMMAND_REGISTER]: a result code (0 is
 * success), the reason of a failure and the command's data (for a registration, the register id).
 */
class MiPushCommandMessage : Serializable {
    var command: String? = null
    var resultCode: Long = 0
    var reason: String? = null
    var commandArguments: List<String>? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
