package com.liulishuo.sprout.utils

import android.content.Context
import android.content.SharedPreferences
import com.tencent.mmkv.MMKV

/**
 * The app's SharedPreferences stores, one accessor each, so that a value written through one
 * screen reaches every reader of the same key.
 *
 * - [appPreferences]: the environment and device settings of the admin and advanced setup screens
 *   (APP_ENVIRONMENT, DEV_SWITCH, BETA_SWITCH, pad_adapter, aix_camera_rotation,
 *   LIVE_CHANNEL_CHOICE_V2, player and audio switches). Config is loaded from it at start.
 * - [sharedPreferences]: the app's own state that outlives a login (privacy consent, last login
 *   way, country code, level, dialogs and red dots shown).
 * - [userPrefs]: the token and the signed-in user; cleared on logout, so nothing that must
 *   survive a logout goes there.
 * - [cloudUserPrefs]: the user the cloud settings were built for; cleared when they are reset.
 * - [getSecurePreferences]: what web pages store through the bridge's secure storage, kept apart
 *   from the app's own keys.
 */
private const val APP_PREFERENCES = "sprout.admin"
private const val SHARED_PREFERENCES = "sprout"
private const val USER_PREFERENCES = "sprout.user"
private const val CLOUD_USER_PREFERENCES = "sprout.cloud_user"
private const val SECURE_PREFERENCES = "sprout.secure"

fun Context.appPreferences(): SharedPreferences =
    getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)

fun Context.sharedPreferences(): SharedPreferences =
    getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)

fun Context.userPrefs(): SharedPreferences =
    getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE)

fun Context.cloudUserPrefs(): SharedPreferences =
    getSharedPreferences(CLOUD_USER_PREFERENCES, Context.MODE_PRIVATE)

fun Context.getSecurePreferences(): SharedPreferences =
    getSharedPreferences(SECURE_PREFERENCES, Context.MODE_PRIVATE)

/**
 * An MMKV store by id. [mode] takes the SharedPreferences constants: with
 * Context.MODE_MULTI_PROCESS the store is shared between the app's processes. MMKV.initialize
 * must have run (SproutApplication.onCreate does it first).
 */
@Suppress("DEPRECATION", "UNUSED_PARAMETER")
fun getMMKV(context: Context, name: String, mode: Int): MMKV {
    val mmkvMode = if (mode and Context.MODE_MULTI_PROCESS != 0) {
        MMKV.MULTI_PROCESS_MODE
    } else {
        MMKV.SINGLE_PROCESS_MODE
    }
    return MMKV.mmkvWithID(name, mmkvMode)
}
