package com.liulishuo.russell.qq

/**
 * QQ Auth API Response
 */
data class QQAuthResp(val accessToken: String, val openId: String, val expiresIn: String)
