/*
 * Reads the audio merging switch from the app preferences. It returns false when the flag was
 * never stored.
 */
package com.liulishuo.sprout.setuppage

import android.content.Context

import com.liulishuo.sprout.utils.appPreferences
object SetupConfig {
    fun isAudioMergingEnabled(context: Context): Boolean {
        val preferences = context.appPreferences()
        return preferences.getBoolean("audio_merging_status", false)
    }
}
