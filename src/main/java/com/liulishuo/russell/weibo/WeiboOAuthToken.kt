/*
 * Value built from the SDK token when authorization succeeds, then delivered to callers.
 */
package com.liulishuo.russell.weibo

data class WeiboOAuthToken(val uid: String,
                           val accessToken: String,
                           val refreshToken: String,
                           val expiresAt: Long,
                           val phoneNum: String)
