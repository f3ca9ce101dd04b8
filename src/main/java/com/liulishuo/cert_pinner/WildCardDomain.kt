package com.liulishuo.cert_pinner

import java.util.Locale

/**
 * A DNS name as a certificate or a pin file writes it: plain ("api.example") or with "*" as its
 * whole first label ("*.example"), which stands for exactly one label. Built with [parse], which
 * refuses anything else, so a pin naming a malformed domain matches no host.
 */
class WildCardDomain private constructor(private val labels: List<String>) {

    fun matches(host: String): Boolean {
        val hostLabels = host.lowercase(Locale.ROOT).trimEnd('.').split('.')
        if (hostLabels.size != labels.size) return false
        return labels.indices.all { i ->
            if (labels[i] == "*") hostLabels[i].isNotEmpty() else labels[i] == hostLabels[i]
        }
    }

    override fun equals(other: Any?): Boolean = other is WildCardDomain && other.labels == labels

    override fun hashCode(): Int = labels.hashCode()

    override fun toString(): String = labels.joinToString(".")

    companion object {
        fun parse(name: String?): WildCardDomain? {
            val labels = name?.trim()?.lowercase(Locale.ROOT)?.trimEnd('.')?.split('.') ?: return null
            if (labels.any { it.isEmpty() }) return null
            if (labels.withIndex().any { (i, label) -> '*' in label && (i != 0 || label != "*") }) return null
            if (labels.first() == "*" && labels.size < 2) return null
            return WildCardDomain(labels)
        }
    }
}
