/*
 * Raw CDN config in which the provider, bucket and host list may each be null.
 */
package com.liulishuo.cdn_ha

import androidx.annotation.Keep

@Keep
data class RawCDNConfig(
  val provider: String?,
  val bucket: String?,
  val hosts: List<RawCDNHost>?
)
