package com.liulishuo.cdn_ha

import java.util.concurrent.ConcurrentHashMap

/**
 * Knows the CDN hosts that serve the same content and how each of them fared lately, so a request
 * to one of them can be retried on the others. A host that failed is tried after the ones that did
 * not; among equals the heavier weight goes first.
 *
 * The host lists and the canary share come from remote configs (see [create]); while either is
 * missing, or this device is outside the canary share, no request is rerouted.
 */
class CDNRouteProvider internal constructor(
  private val deviceId: String,
  private val routeConfig: () -> RawDataRoot?,
  private val canaryConfig: () -> CanaryReleaseConfig?
) {

  private val stats = ConcurrentHashMap<String, NetworkStat>()

  /**
   * The hosts to try for [host], best first, or an empty list when [host] is no known CDN host or
   * routing is off for this device.
   */
  internal fun routesFor(host: String): List<MonitoredHost> {
    if (!isEnabled()) return emptyList()
    val configs = routeConfig()?.config ?: return emptyList()
    for (raw in configs) {
      val hosts = raw.hosts.orEmpty().mapNotNull { it.toCDNHost() }
      if (hosts.none { it.host.equals(host, ignoreCase = true) }) continue
      val config = CDNConfig(raw.provider, raw.bucket)
      return hosts
        .map { MonitoredHost(it, stats[it.host] ?: NetworkStat(), config, this) }
        .sortedWith(compareBy<MonitoredHost> { it.stat.failCount }.thenByDescending { it.host.weight })
    }
    return emptyList()
  }

  internal fun onSuccess(host: String) {
    stats[host] = NetworkStat()
  }

  internal fun onFailure(host: String) {
    stats.compute(host) { _, old -> (old ?: NetworkStat()).let { it.copy(failCount = it.failCount + 1) } }
  }

  private fun isEnabled(): Boolean {
    val share = canaryConfig()?.android ?: return false
    // A stable bucket in [0, 1) per device: a share of 0.3 turns routing on for about 30% of them.
    val bucket = Math.floorMod(deviceId.hashCode(), 10_000) / 10_000.0
    return bucket < share
  }

  private fun RawCDNHost.toCDNHost(): CDNHost? {
    val host = host?.takeIf { it.isNotBlank() } ?: return null
    return CDNHost(host, weight ?: return null, cdnProvider)
  }

  companion object
}
