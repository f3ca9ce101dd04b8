package com.liulishuo.cert_pinner

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStream
import java.security.cert.Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Interceptor
import okhttp3.Response
import okio.ByteString

/**
 * Checks that the certificate chain of a pinned host carries one of the public keys pinned for it.
 * A pin is the base64 SHA-256 of a key's SubjectPublicKeyInfo (an optional "sha256/" prefix is
 * ignored), valid for the names and the time window (epoch milliseconds) the pin file gives. A host
 * with no pin valid now is let through, so expired pins never lock the app out; a chain that misses
 * every valid pin is reported to the failure callback and refused.
 *
 * Added to OkHttp as a network interceptor, it checks each connection's handshake.
 */
class PublicKeyPinner internal constructor(
    private val hosts: List<PinnedHost>,
    private val pins: List<CertPinner>,
    private val onPinningFailed: (PinningFailure) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis
) : Interceptor {

    @Throws(SSLPeerUnverifiedException::class)
    fun check(host: String, chain: List<Certificate>) {
        if (hosts.none { it.covers(host) }) return
        val now = clock()
        val valid = pins.filter { pin ->
            (pin.notBefore ?: 0L) <= now && now <= pin.notAfter && pin.dnsNames.any { it?.matches(host) == true }
        }
        if (valid.isEmpty()) return
        val peerPins = chain.map { ByteString.of(*it.publicKey.encoded).sha256().base64() }
        if (valid.any { it.hash.removePrefix("sha256/") in peerPins }) return
        onPinningFailed(PinningFailure(host, peerPins))
        throw SSLPeerUnverifiedException("no pinned public key in the certificate chain of $host")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        chain.connection()?.handshake()?.let { check(chain.request().url().host(), it.peerCertificates()) }
        return chain.proceed(chain.request())
    }

    /** One entry of the pin file, a JSON array. */
    private class RawPin(val hash: String?, val dnsNames: List<String?>?, val notBefore: Long?, val notAfter: Long?)

    companion object {
        private var factory: (() -> PublicKeyPinner)? = null

        @Volatile
        private var pinner: PublicKeyPinner? = null

        /** The pinner given to [install], built on first use (it reads the pin file). */
        val installed: PublicKeyPinner?
            get() = pinner ?: synchronized(this) { pinner ?: factory?.invoke()?.also { pinner = it } }

        fun install(factory: () -> PublicKeyPinner) = synchronized(this) {
            this.factory = factory
            pinner = null
        }

        /** Reads the pins from [pinFile] and closes it; entries without a hash or end are skipped. */
        fun create(
            hosts: List<PinnedHost>,
            pinFile: InputStream,
            onPinningFailed: (PinningFailure) -> Unit
        ): PublicKeyPinner {
            val type = object : TypeToken<List<RawPin?>>() {}.type
            val raw: List<RawPin?> = pinFile.reader().use { Gson().fromJson(it, type) } ?: emptyList()
            val pins = raw.mapNotNull { pin ->
                val hash = pin?.hash ?: return@mapNotNull null
                CertPinner(hash, pin.dnsNames.orEmpty().map { WildCardDomain.parse(it) }, pin.notBefore, pin.notAfter ?: return@mapNotNull null)
            }
            return PublicKeyPinner(hosts, pins, onPinningFailed)
        }
    }
}
