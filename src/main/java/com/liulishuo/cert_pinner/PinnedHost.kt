package com.liulishuo.cert_pinner

import java.util.Locale

/**
 * A host whose certificate chain must carry one of the pinned public keys; with
 * [includeSubdomains], every host under it as well.
 */
data class PinnedHost(val domain: String, val includeSubdomains: Boolean = true) {

    fun covers(host: String): Boolean {
        val name = host.lowercase(Locale.ROOT).trimEnd('.')
        val base = domain.lowercase(Locale.ROOT).trimEnd('.')
        return name == base || includeSubdomains && name.endsWith(".$base")
    }

    companion object {
        /**
         * Every backend host of this tree lives under the reserved example names: the API hosts
         * (utils.Config) under "example.com", their fallback (network.DomainFallback) under
         * "example.cn", the others under the "example" top-level domain.
         * Hosts outside them (a loopback server, say) are not pinned.
         */
        fun defaultHosts(): List<PinnedHost> = listOf(PinnedHost("example"), PinnedHost("example.com"), PinnedHost("example.cn"))
    }
}
