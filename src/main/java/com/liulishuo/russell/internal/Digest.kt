package com.liulishuo.russell.internal

import java.security.MessageDigest

/**
 * The signature hash of the requests: the lowercase hex SHA-256 of the string's UTF-8 bytes.
 * Requests sign a value by chaining it with the pool id and the timestamp through this.
 */
val String.digest: String
    get() = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
