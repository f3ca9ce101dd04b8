package com.liulishuo.thanossdk.utils

/**
 * Lower-case hexadecimal text for the HTTP DNS provider that sends and receives its payloads
 * hex-encoded (DnspodEnterpriseProvider).
 */
object Hex {

    private val DIGITS = "0123456789abcdef".toCharArray()

    fun encodeHexString(bytes: ByteArray): String {
        val out = CharArray(bytes.size * 2)
        bytes.forEachIndexed { i, b ->
            val v = b.toInt() and 0xff
            out[i * 2] = DIGITS[v ushr 4]
            out[i * 2 + 1] = DIGITS[v and 0x0f]
        }
        return String(out)
    }

    /**
     * Either case is accepted. Throws IllegalArgumentException for an odd length or a character
     * that is not a hex digit.
     */
    fun decodeHex(chars: CharArray): ByteArray {
        require(chars.size % 2 == 0) { "odd number of hex digits" }
        return ByteArray(chars.size / 2) { i ->
            ((digit(chars[i * 2]) shl 4) or digit(chars[i * 2 + 1])).toByte()
        }
    }

    private fun digit(c: Char): Int {
        val d = Character.digit(c, 16)
        require(d >= 0) { "illegal hex digit: $c" }
        return d
    }
}
