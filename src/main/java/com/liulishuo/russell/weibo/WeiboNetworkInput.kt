/*
 * Pairs an app id with a signup flag as a value type.
 */
package com.liulishuo.russell.weibo

data class WeiboNetworkInput(val appId: String, val isSignup: Boolean)
