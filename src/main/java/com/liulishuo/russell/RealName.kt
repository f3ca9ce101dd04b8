package com.liulishuo.russell

import androidx.annotation.Keep

/**
 * Real-name state of an account: whether a mobile number is bound to it
 * ([Russell.Api.userRealName]).
 */
object RealName {
    /**
     * [status] is one of [Russell.RealNameStatus]; [isWeakBinding] tells a number bound without a
     * verification code (one-tap) from a verified one.
     */
    @Keep
    data class Status(val status: String?, val isWeakBinding: Boolean = false) {
        val isVerified: Boolean
            get() = status == Russell.RealNameStatus.bound
    }
}
