/*
 * Checks the public key pinner using freshly generated EC keys wrapped in bare certificates, so no
 * signed chain is needed. One pin, the base64 SHA-256 of the pinned key's encoded bytes, is loaded
 * from a JSON stream for the listed dnsNames with a notAfter bound, and each refusal is recorded
 * through the failure callback. The last test checks the canary bucket functions.
 */
package com.liulishuo.cert_pinner

import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.cert.Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The public key pinner: a pinned host's chain must carry a pinned key while the pin is valid. */
class PublicKeyPinnerTest {

    /**
     * Wraps a public key as a certificate; both verify methods accept anything, so the checks here
     * turn on the keys alone.
     */
    private class KeyOnly(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded() = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString() = "key-only certificate"
    }

    private fun certificate() = KeyOnly(KeyPairGenerator.getInstance("EC").generateKeyPair().public)

    /**
     * Produces the same form as the text after sha256/ in the pin JSON: base64 of the SHA-256 of
     * the encoded key.
     */
    private fun pinOf(certificate: Certificate) = ByteString.of(*certificate.publicKey.encoded).sha256().base64()

    private val pinned = certificate()
    private val other = certificate()
    private val failures = mutableListOf<PinningFailure>()

    private fun pinner(notAfter: Long = Long.MAX_VALUE) = PublicKeyPinner.create(
        PinnedHost.defaultHosts(),
        """[{"hash": "sha256/${pinOf(pinned)}", "dnsNames": ["*.example", "bad*.name"], "notAfter": $notAfter}]""".byteInputStream()
    ) { failures += it }

    @Test
    fun acceptsThePinnedKeyAndRefusesAnotherOne() {
        val pinner = pinner()
        pinner.check("api.example", listOf(other, pinned))
        try {
            pinner.check("api.example", listOf(other))
            fail("expected the chain to be refused")
        } catch (expected: SSLPeerUnverifiedException) {
        }
        // Only the refused check is recorded, with the host and the pins of the chain it saw; the
        // accepted chain, where the pinned key is second, records nothing.
        assertEquals(listOf(PinningFailure("api.example", listOf(pinOf(other)))), failures)
    }

    @Test
    fun hostsWithoutAValidPinPass() {
        // not a pinned host; a name the wildcard does not cover (it stands for one label); an expired pin
        pinner().check("127.0.0.1", listOf(other))
        pinner().check("a.cdn.example", listOf(other))
        // notAfter = 1 puts the pin's expiry before now, so the pin no longer applies and the
        // unpinned chain passes.
        pinner(notAfter = 1).check("api.example", listOf(other))
        assertTrue(failures.isEmpty())
    }

    @Test
    fun canaryBucketsAreStablePerIdentifierAndSalt() {
        // The bucket is expected to lie in [0, 1), equal the cert_pinner-salted bucket for the
        // same identifier, and differ under another salt.
        val bucket = "device-1".bucketForIdentifier()!!
        assertEquals(bucket, "device-1".bucketFor("cert_pinner")!!, 0.0)
        assertTrue(bucket >= 0.0 && bucket < 1.0)
        assertNotEquals(bucket, "device-1".bucketFor("bypass_ssl")!!, 0.0)
    }
}
