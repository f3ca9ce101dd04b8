/*
 * Hashes bytes with a named MessageDigest algorithm and renders the digest as lowercase hex. sha1
 * encodes a string as UTF-8 and passes the bytes to hexDigest.
 */
package com.liulishuo.dmp.utils

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

@Throws(NoSuchAlgorithmException::class, IOException::class)
internal fun hexDigest(algo: String, input: ByteArray): String {

    // An unknown algorithm name makes getInstance throw NoSuchAlgorithmException. In the hex step,
    // adding 0x100 keeps leading zeros: byte 5 gives "105" and then "05", and byte -1 gives
    // 255+256 = "1ff" and then "ff".
    val bs = MessageDigest.getInstance(algo).digest(input)
    //把字节数组转换成16进制字符串，每个字节两位
    return bs.joinToString("") { Integer.toString((it.toInt() and 0xff) + 0x100, 16).substring(1) }
}


@Throws(NoSuchAlgorithmException::class, IOException::class)
internal fun sha1(input: String): String {
    val bytes = input.toByteArray(Charsets.UTF_8)
    return hexDigest("SHA1", bytes);
}
