/*
 * Holds an OAuth code input before a provider is known; withProvider turns it into an
 * InitiateOAuthCode.
 */
package com.liulishuo.russell

@Suppress("EXPERIMENTAL_FEATURE_WARNING")
data class InitiateOAuthCodeWithoutProvider(
    val appId: String,
    val code: String,
    val isSignup: Boolean
)
