package com.liulishuo.sprout.utils

import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * The 64-bit fingerprint a user-audio meta record carries so the backend can tell records apart:
 * the first eight bytes of the MD5 of the given bytes.
 */
object FingerPrintHelper {

    fun generateFingerprint(data: ByteArray): Long =
        ByteBuffer.wrap(MessageDigest.getInstance("MD5").digest(data)).long
}
