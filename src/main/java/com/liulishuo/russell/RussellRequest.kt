/*
 * Describes the common fields each auth request carries, with Impl as a plain holder that can also
 * be built by copying from any other request.
 */
package com.liulishuo.russell

import androidx.annotation.Keep

@Keep
interface RussellRequest {
    val poolId: String
    val clientPlatform: String
    val deviceId: String
    val isSignup: Boolean
    val appId: AppIdKind

    @Keep
    open class Impl(
        override val poolId: String,
        override val clientPlatform: String,
        override val deviceId: String,
        override val isSignup: Boolean,
        override val appId: AppIdKind
    ) : RussellRequest {
        /**
         * Reads the five properties of the given request once, so later changes to that source are
         * not seen by the new Impl.
         */
        constructor(from: RussellRequest) : this(
            from.poolId,
            from.clientPlatform,
            from.deviceId,
            from.isSignup,
            from.appId
        )
    }
}
