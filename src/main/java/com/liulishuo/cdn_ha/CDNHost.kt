/*
 * One CDN host with its weight and optional provider, kept intact by @Keep.
 */
package com.liulishuo.cdn_ha

import androidx.annotation.Keep

@Keep
data class CDNHost(
  val host: String,
  val weight: Int,
  val cdnProvider: String?
)
