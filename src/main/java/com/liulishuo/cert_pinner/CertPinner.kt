/*
 * Pinned hash with DNS names and a validity window; notBefore is optional.
 */
package com.liulishuo.cert_pinner

internal class CertPinner(val hash: String, val dnsNames: List<WildCardDomain?>, val notBefore: Long?, val notAfter: Long)
