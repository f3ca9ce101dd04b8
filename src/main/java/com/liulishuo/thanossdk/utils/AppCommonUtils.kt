/*
 * Reads the app version name and device descriptors from the package manager and the Build fields.
 */
package com.liulishuo.thanossdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build

object AppCommonUtils {

    @SuppressLint("NewApi")
    fun getAppVersion(context: Context): String {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return packageInfo.versionName
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return "unknown"
    }

    fun getOsVersion() = "" + Build.VERSION.RELEASE

    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Example: manufacturer "samsung" and model "SM-G960F" give "Samsung SM-G960F"; a model
        // that already contains the manufacturer, case-sensitively, is returned alone,
        // capitalized.
        return if (model.contains(manufacturer)) {
            capitalize(model)
        } else capitalize(manufacturer) + " " + model
    }

    private fun capitalize(str: String?): String {
        if (str == null || str.isEmpty()) {
            return ""
        }
        val first = str[0]
        val result = str
        // Only the first character is upper-cased; the rest is kept as is.
        return if (Character.isUpperCase(first)) {
            result
        } else {
            Character.toUpperCase(first).toString() + result.substring(1)
        }
    }

    fun getProcessorCount(): Int {
        val count = Runtime.getRuntime().availableProcessors()
        // A non-positive count is replaced by 5.
        return if (count <= 0) {
            5
        } else count
    }
}
