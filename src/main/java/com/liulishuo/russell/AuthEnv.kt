package com.liulishuo.russell

import android.content.Context
import com.liulishuo.russell.network.AuthNetwork

/**
 * Settings of the environment an [AuthContext] runs in.
 */
interface AuthEnv {

    /**
     * By default this uses the prelude that forks on the production base URL.
     */
    val prelude: AuthContextPrelude
        get() = AuthContextPrelude.default

    val baseURL: String

    val network: AuthNetwork

    val poolId: String

    val appIdKind: AppIdKind

    val clientPlatform: String
        get() = "ANDROID"

    /** Where results meant for the caller (token renewal) are delivered; inline by default. */
    val callbackExecutor: (() -> Unit) -> Unit
        get() = { it() }

    val Context.deviceId: String
}
