/*
 * Wraps the encoded bytes of a user-behavior message in a Thanos envelope that carries the message
 * name and common property, and hands it to the API. It also logs the message through
 * ThanosSelfLog.
 */
package com.liulishuo.thanos.user.behavior

import com.liulishuo.thanossdk.api.getApi
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import okio.ByteString
import thanos.Thanos

internal object CollectUserBehaviorUtils {

    /**
     * 用于上报用户行为
     */
    fun sendUserBehavior(name: String, protoBytes: ByteString) {
        // The envelope is built inside the lambda given to addCommonPropertyProvider, from the
        // common property that lambda receives, so it is encoded only when the API invokes it.
        getApi().addCommonPropertyProvider {
            Thanos.Builder().common_property(it)
                .message_name(name)
                .message_bytes(protoBytes).build().encode()
        }
    }

    fun <T : Any?> logUserBehavior(tag: String, msg: T) {
        ThanosSelfLog.d(tag) { msg.toString() }
    }
}
