/*
 * Plain data holder pairing an app id and token with a signup flag.
 */
package com.liulishuo.russell.wechat

data class BindWechatCode(val appId: String, val token: String, val isSignup: Boolean)
