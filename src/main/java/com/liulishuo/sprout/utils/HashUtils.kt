package com.liulishuo.sprout.utils

import java.security.MessageDigest

/** Names derived from content: directories per web page, stores per cloud setting. */
object HashUtils {

    /** The lower-case hex MD5 of [text]'s UTF-8 bytes. */
    @JvmStatic
    fun MD5(text: String): String =
        MessageDigest.getInstance("MD5")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
