package com.liulishuo.sprout.qiniuhelper

/**
 * Base64 text as the cloud settings store it (`cloud/CloudSetting` encodes and decodes its JSON
 * with it): one line, no wrapping, so the stored content is the same on every side.
 */
object Base64 {

    @JvmStatic
    fun encode(bytes: ByteArray): String = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)

    @JvmStatic
    fun decode(text: String): ByteArray = android.util.Base64.decode(text, android.util.Base64.DEFAULT)
}
