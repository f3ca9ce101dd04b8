/*
 * Limits a string to at most 8 KiB of UTF-8 bytes.
 */
package com.liulishuo.thanossdk.utils

object CommonUtils {
    private const val MAX_BYTES = 8 * 1024

    fun truncateUtf8(originMessage: String): String {
        val bytes = originMessage.toByteArray(Charsets.UTF_8)
        // The cut can fall inside a multi-byte character; decoding then yields a replacement
        // character at the end rather than throwing.
        val truncated = if (bytes.size > MAX_BYTES) bytes.copyOfRange(0, MAX_BYTES) else bytes

        return try {
            String(truncated, Charsets.UTF_8)
        } catch (e: Exception) {
            e.message ?: "size over 8kb"
        }
    }
}
