/*
 * Bundles a CDN host with its failure count, its config and a CDNRouteProvider.
 */
package com.liulishuo.cdn_ha

internal data class MonitoredHost(
  val host: CDNHost,
  val stat: NetworkStat,
  val config: CDNConfig,
  val monitor: CDNRouteProvider
)
