/*
 * Converts a path handed in for sharing into a form the share target can open. Null or empty input
 * and local files that do not exist give null, and strings starting with "http" come back
 * unchanged. An existing local file becomes a FileProvider content URI, with read access granted
 * to the named external package, but only when isWxApiSupported and isAndroidAbove10 both hold.
 * Otherwise the raw path is returned.
 */
package com.liulishuo.sprout.wxapi

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import com.liulishuo.share.LingoShare
import com.liulishuo.sprout.utils.SproutLog
import java.io.File

object ShareUtil {
    @JvmStatic
    fun getShareablePath(context: Context, filePath: String?): String? {
        if (filePath.isNullOrEmpty()) {
            SproutLog.i("ShareUtil", "filePath isNullOrEmpty")
            return null
        }
        if (filePath.startsWith("http")) {
            SproutLog.i("ShareUtil", "filePath startsWith http")
            return filePath
        }

        val file = File(filePath)
        if (!file.exists()) {
            SproutLog.i("ShareUtil", "filePath not exists")
            return null
        }

        SproutLog.i("ShareUtil", "checkVersionValid ${isWxApiSupported(context)}")
        SproutLog.i("ShareUtil", "checkAndroidVersion ${isAndroidAbove10()}")
        return if (isWxApiSupported(context) && isAndroidAbove10()) {
            SproutLog.i("ShareUtil", "mayTransformPath from fileProvider")
            // The authority is the package name plus ".fileProvider" and must match a provider
            // declared with that exact authority, or getUriForFile throws.
            FileProvider.getUriForFile(
                context,
                context.packageName + ".fileProvider",
                file
            ).apply {
                // Without this grant the receiving package cannot read the content URI.
                context.grantUriPermission(
                    "com.tencent.mm",
                    this,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }.toString()
        } else filePath
    }

    private fun isWxApiSupported(context: Context): Boolean {
        val wxApi = LingoShare.getInstance().getWXApi(context)
        return wxApi.wxAppSupportAPI >= 654314752
    }

    /**
     * This is a strict comparison, so API 29 (Q) itself returns false and gets the plain path.
     */
    private fun isAndroidAbove10(): Boolean {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q
    }
}
