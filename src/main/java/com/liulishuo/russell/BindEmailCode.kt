/*
 * Verification-code request for binding an email, which carries the token in its ApiType.
 */
package com.liulishuo.russell

data class BindEmailCode(val email: String, val token: String, override val isSignup: Boolean) : RequestVerificationCode(email, RequestVerificationCode.ApiType.AuthFlow.BindEmail(token), isSignup)
