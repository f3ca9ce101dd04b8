/*
 * Holds the outcome of one lookup: success flag, error text, resolved IPs.
 */
package com.liulishuo.thanossdk.network.dns

class DnsQueryResult {
    var isSuccess: Boolean = false
    var errorMsg: String? = null
    var ips: List<String>? = null
}
