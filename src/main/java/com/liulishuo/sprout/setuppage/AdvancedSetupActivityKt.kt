package com.liulishuo.sprout.setuppage

import android.content.Context
import com.liulishuo.sprout.utils.appPreferences
/**
 * 音量放大状态
 */
fun Context.isVolumeBoostEnable(): Boolean {
    // Defaults to false when unset. Both the switch and reset write this same key.
    return appPreferences().getBoolean("audio_volume_boost_status", false)
}

/** Whether the game should boost its volume (the advanced setting's switch). */
fun isVolumeBoostEnabled(context: Context): Boolean = context.isVolumeBoostEnable()
