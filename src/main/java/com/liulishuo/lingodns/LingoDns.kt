package com.liulishuo.lingodns

import com.liulishuo.lingodns.util.LingoDnsLogger
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves domains to IP addresses and keeps each answer for [ttlMs], so repeated lookups (the
 * other processes ask the main one for every connection) cost nothing. When a lookup fails, the
 * last answer for the domain is used even if it is older; with none, the result is null.
 */
class LingoDns(
    private val ttlMs: Long = 60_000,
    private val lookup: (String) -> List<InetAddress> = { InetAddress.getAllByName(it).toList() }
) {

    private class Answer(val ips: List<String>, val time: Long)

    private val cache = ConcurrentHashMap<String, Answer>()

    fun resolve(domain: String): List<String>? {
        val cached = cache[domain]
        if (cached != null && System.currentTimeMillis() - cached.time < ttlMs) return cached.ips
        return try {
            val ips = lookup(domain).mapNotNull { it.hostAddress }.distinct()
            if (ips.isEmpty()) return cached?.ips
            cache[domain] = Answer(ips, System.currentTimeMillis())
            LingoDnsLogger.d("$domain -> $ips")
            ips
        } catch (e: Exception) {
            LingoDnsLogger.e("lookup of $domain failed", e)
            cached?.ips
        }
    }
}
