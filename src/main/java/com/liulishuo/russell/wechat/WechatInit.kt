/*
 * Settings for creating the WeChat API; signature checking is off by default.
 */
package com.liulishuo.russell.wechat

import android.content.Context

data class WechatInit(
  val appId: String,
  val checkSignature: Boolean = false,
  val context: Context
)
