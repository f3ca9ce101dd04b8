/*
 * Maps a string plus salt to a stable bucket in [0,1). It takes the MD5 of the concatenation,
 * reads it as a signed BigInteger, makes it non-negative, reduces it modulo Int.MAX_VALUE and
 * divides by Int.MAX_VALUE. Any exception yields null.
 */
@file:JvmName("CanaryReleasingKt")

package com.liulishuo.cert_pinner

import java.math.BigInteger
import java.security.MessageDigest

private fun String.bucketForDefault(): Double? = bucketFor("cert_pinner")

internal fun String.bucketForIdentifier(): Double? = bucketForDefault()

internal fun String.bucketFor(salt: String): Double? {
    return try {
        val digest =
            MessageDigest.getInstance("MD5").run {
                update("${this@bucketFor}$salt".toByteArray())
                digest()
            }

        val bucket = BigInteger(digest).abs().mod(BigInteger.valueOf(Int.MAX_VALUE.toLong()))

        bucket.toDouble() / Int.MAX_VALUE
    } catch (e: Exception) {
        null
    }
}
