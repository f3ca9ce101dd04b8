package com.liulishuo.thanossdk.utils

import java.security.MessageDigest

/**
 * MD5 digests as hex text; the upload requests name each log file's part by the digest of its
 * path, so no path reaches the server.
 */
object MD5Utils {

    fun md5(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return Hex.encodeHexString(digest)
    }
}
