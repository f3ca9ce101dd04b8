package com.liulishuo.russell.qq

/**
 * Input data type for the networking step
 */

class QQNetworkInput(
  val appId: String,
  val isSignup: Boolean
)
