/*
 * Helpers that unwrap a ProcessorException to its root cause and, only when that root is a
 * RussellException, read its numeric code and non-blank message; any other throwable gives null.
 */
package com.liulishuo.sprout.russell

import android.content.Context
import com.liulishuo.russell.ProcessorException
import com.liulishuo.russell.network.RussellException
import com.liulishuo.russell.rootCause

fun Throwable.russellExceptionCode(): Int? {
    val e = (this as? ProcessorException)?.let { rootCause(it) } ?: this
    return if (e is RussellException) {
        e.code.toIntOrNull()
    } else {
        null
    }
}

fun Throwable.russellExceptionMessage(context: Context): String? {
    val e = (this as? ProcessorException)?.let { rootCause(it) } ?: this
    return if (e is RussellException) {
        e.msg?.takeIf(String::isNotBlank)
    } else {
        null
    }
}

fun Throwable.destructRussell(): Pair<Int, String?>? {
    val e = (this as? ProcessorException)?.let { rootCause(it) } ?: this
    return if (e is RussellException) {
        // A non-numeric code gives null for the whole pair even if a message exists, and a blank
        // msg becomes null inside the pair.
        e.code.toIntOrNull()?.to(e.msg?.takeIf(String::isNotBlank))
    } else {
        null
    }
}
