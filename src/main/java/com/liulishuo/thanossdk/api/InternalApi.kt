package com.liulishuo.thanossdk.api

import android.content.Context
import com.liulishuo.thanossdk.ThanosConfig
import java.util.HashMap

/**
 * The SDK's inner surface, used by its own parts (feature switches, the user-change broadcast,
 * the network watcher) rather than by the app.
 */
interface InternalApi {

    val thanosConfig: ThanosConfig

    /**
     * Tag and message are non-null here. The thread ids have no default, so they must always be
     * passed; null for both marks a call from the SDK's own log helpers.
     */
    fun writeClientLog(
        level: Int,
        message: String,
        tag: String,
        funcLine: Int = -1,
        fileName: String = "unknown",
        funcName: String = "unknown",
        tid: Int?,
        mainThreadId: Int?
    )

    /**
     * The user id the main process stored; null when none is stored.
     */
    fun getStoredUserId(context: Context): String?

    @Deprecated("may bring some issue")
    fun setLegacyTag(legacyTag: String)

    /**
     * Whether records are written at all.
     */
    fun isEnabled(): Boolean

    fun setEnabled(value: Boolean)

    fun isAppForeground(): Boolean

    fun setAppForeground(value: Boolean)

    fun applicationInForeground()

    fun applicationInBackground()

    /**
     * Size of the SDK's directory in KiB; null before it is known.
     */
    fun getThanosDirSizeKb(): Long?

    /**
     * 更新用户ID（内部方法）
     * 
     * @param context 上下文
     * @param userId 新的用户ID
     */
    fun updateUserIdInternal(context: Context, userId: Long?)

    /**
     * Feature switches by feature name; true switches the feature off.
     */
    fun getInternalFlagMap(): HashMap<String, Boolean>
}
