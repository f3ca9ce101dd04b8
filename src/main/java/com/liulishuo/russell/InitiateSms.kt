package com.liulishuo.russell

/**
 * Sending SMS request parameter
 */
data class InitiateSms(val mobile: String, override val isSignup: Boolean) :
    RequestVerificationCode(mobile, RequestVerificationCode.ApiType.AuthFlow.SmsCode, isSignup)
