package com.liulishuo.thanossdk.api

import android.content.Context
import com.liulishuo.thanossdk.ThanosConfig
import java.util.HashMap

interface InternalApi {
    /**
     * Tag and message are non-null here. extraInt1 and extraInt2 have no default, so they must
     * always be passed.
     */
    fun writeClientLog(
        level: Int,
        tag: String,
        message: String,
        mFuncLine: Int = -1,
        mFileName: String = "unknown",
        mClassName: String = "unknown",
        extraInt1: Int?,
        extraInt2: Int?
    )

    /**
     * This may return null, so callers need a fallback.
     */
    fun getDeviceIdentifier(context: Context): String?

    @Deprecated("may bring some issue")
    fun setLegacyTag(legacyTag: String)

    fun setInternalFlagA(flag: Boolean)

    fun setInternalFlagB(flag: Boolean)

    /**
     * 更新用户ID（内部方法）
     * 
     * @param context 上下文
     * @param userId 新的用户ID
     */
    fun updateUserIdInternal(context: Context, userId: Long?)

    fun getThanosConfig(): ThanosConfig

    fun isInternalFlagA(): Boolean

    fun isInternalFlagB(): Boolean

    fun getInternalFlagMap(): HashMap<String, Boolean>
}
