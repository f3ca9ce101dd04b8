/*
 * Implicit OAuth input before a provider is attached with withProvider.
 */
package com.liulishuo.russell

data class InitiateOAuthImplicitWithoutProvider(
    val appId: String,
    val accessToken: String,
    val uid: String,
    val isSignup: Boolean
)
