/*
 * Holds one IP's DNS, TCP ping, HTTPS ping and trace route results, each with optional error text.
 */
package com.liulishuo.sprout.setuppage

data class IpResult(
    val ip: String?,
    val dnsTimeInMs: Long,
    val dnsError: String? = null,
    val tcpPingTimeInMs: Long,
    val tcpPingError: String? = null,
    val httpsPingInMs: Long,
    val httpsPingError: String? = null,
    val traceRouteResult:String? = null
)
