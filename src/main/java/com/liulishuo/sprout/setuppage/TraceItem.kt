/*
 * Pairs a host name with the IP result found for it.
 */
package com.liulishuo.sprout.setuppage

data class TraceItem(
    val host: String,
    val ipResult: IpResult
)
