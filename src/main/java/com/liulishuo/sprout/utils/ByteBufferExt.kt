package com.liulishuo.sprout.utils

import java.nio.ByteBuffer

/** The bytes between this buffer's position and limit, copied; the buffer itself is not moved. */
fun ByteBuffer.toBytes(): ByteArray? {
    val copy = duplicate()
    val bytes = ByteArray(copy.remaining())
    copy.get(bytes)
    return bytes
}
