package com.liulishuo.sprout.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * The ids the backends and analytics know this device by. [getDeviceId] is made up on first use
 * and kept with the app's state, so it stays the same until the app's data is cleared;
 * [getFallbackDeviceId] is derived from the system's id for this app and survives a reinstall.
 */
object DeviceUtil {

    private const val KEY_DEVICE_ID = "sprout_device_id"

    @Volatile
    private var deviceId: String? = null

    @JvmStatic
    fun getDeviceId(context: Context): String {
        deviceId?.let { return it }
        synchronized(this) {
            deviceId?.let { return it }
            val prefs = context.applicationContext.sharedPreferences()
            val id = prefs.getString(KEY_DEVICE_ID, null)
                ?: UUID.randomUUID().toString().replace("-", "").also {
                    prefs.edit().putString(KEY_DEVICE_ID, it).apply()
                }
            deviceId = id
            return id
        }
    }

    /** The MD5 of the system's id for this app; the device id when the system has none. */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getFallbackDeviceId(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        return if (androidId.isNullOrEmpty()) getDeviceId(context) else Md5FileNameGenerator.md5(androidId)
    }

    /** The user id as the numeric id the audio records carry; null when it is not a number. */
    @JvmStatic
    fun parseUserId(userId: String): Long? = userId.trim().toLongOrNull()
}
