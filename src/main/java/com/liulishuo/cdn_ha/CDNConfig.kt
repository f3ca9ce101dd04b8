/*
 * Holds a CDN provider name and bucket, either of which may be null.
 */
package com.liulishuo.cdn_ha

data class CDNConfig(
  val provider: String?,
  val bucket: String?
)
