/*
 * Immutable failure count for a host, starting at zero by default.
 */
package com.liulishuo.cdn_ha

internal data class NetworkStat(
  val failCount: Int = 0
)
