/*
 * Plain value pairing a QQ app id with an Android context.
 */
package com.liulishuo.russell.qq

import android.content.Context

data class TencentInit(
  val appId: String,
  val context: Context
)
