package com.liulishuo.sprout.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * The app's and the device's versions, and the User-Agent every client of the app sends, so the
 * backends can tell app versions and systems apart.
 */
object UserAgentUtil {

    private const val APP_NAME = "Sprout"

    /** e.g. "Sprout/5.9.15 (Android 14; Pixel 8; Build 5915)". */
    @JvmStatic
    fun getUserAgent(context: Context): String =
        "$APP_NAME/${getVersionName(context)} (Android ${getOsVersion()}; ${getModel()}; " +
            "Build ${getVersionCode(context)})"

    /** The app's version name, "" when the package cannot be read. */
    @JvmStatic
    fun getVersionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun getVersionCode(context: Context): Int = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        0
    }

    /** The Android release, e.g. "14". */
    @JvmStatic
    fun getOsVersion(): String = Build.VERSION.RELEASE ?: ""

    @JvmStatic
    fun getModel(): String = Build.MODEL ?: ""
}
