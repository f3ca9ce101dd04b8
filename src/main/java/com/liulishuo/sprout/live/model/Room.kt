/*
 * Serializable details of a live class session, holding the teacher, the student and the room
 * credentials. appId and appSign are parsed again on every read, and any parse exception becomes
 * null instead of being thrown.
 */
package com.liulishuo.sprout.live.model

import com.liulishuo.sprout.live.utils.parseAppId
import com.liulishuo.sprout.live.utils.parseSignKey
import java.io.Serializable

data class Room(
    val sessionId: String,
    val desc: String,
    val subDesc: String,
    val startAtSec: Long,
    val roomId: String,
    val appId: String,
    val appSign: String,
    val teacher: Teacher,
    val student: Student
) : Serializable {
    /** appId 解析后的数值，解析失败时为 null */
    val appIdLong: Long?
        get() = runCatching { parseAppId(appId) }.getOrNull()

    /** appSign 解析后的字节数组，解析失败时为 null */
    val appSignBytes: ByteArray?
        get() = runCatching { parseSignKey(appSign) }.getOrNull()
}
