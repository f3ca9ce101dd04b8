/*
 * Nullable-field counterpart of CDNHost, kept intact by @Keep.
 */
package com.liulishuo.cdn_ha

import androidx.annotation.Keep

@Keep
data class RawCDNHost(
  val host: String?,
  val weight: Int?,
  val cdnProvider: String?
)
