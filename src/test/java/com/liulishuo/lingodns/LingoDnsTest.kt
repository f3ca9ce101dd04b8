/*
 * Builds LingoDns instances from a time to live and a lookup lambda. The lambda records every
 * domain it is asked for, and returns one fixed address or throws, depending on `up`.
 */
package com.liulishuo.lingodns

import java.net.InetAddress
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** LingoDns: answers are kept for their time to live, and the last one stands in when a lookup fails. */
class LingoDnsTest {

    @Test
    fun cachesAnswersAndFallsBackToTheLastOne() {
        val lookups = mutableListOf<String>()
        var up = true
        val address = InetAddress.getByAddress("api.example", byteArrayOf(10, 0, 0, 7))
        // Every instance shares the same lookups list and the same `up` flag.
        val dns = { ttl: Long ->
            LingoDns(ttl) { domain ->
                lookups += domain
                if (up) listOf(address) else throw UnknownHostException(domain)
            }
        }
        val cached = dns(60_000)
        assertEquals(listOf("10.0.0.7"), cached.resolve("api.example"))
        assertEquals(listOf("10.0.0.7"), cached.resolve("api.example"))
        // The second resolve within the 60 000 ms lifetime is answered without a new lookup.
        assertEquals(1, lookups.size)

        val expiring = dns(0)
        expiring.resolve("api.example")
        up = false
        // With a lifetime of 0 the lookup runs again and throws, and the address from the earlier
        // answer is returned.
        assertEquals(listOf("10.0.0.7"), expiring.resolve("api.example"))
        // A domain that was never answered has nothing to fall back on, so resolve returns null.
        assertNull(expiring.resolve("other.example"))
    }
}
