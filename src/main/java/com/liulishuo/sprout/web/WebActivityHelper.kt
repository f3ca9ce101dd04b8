/*
 * Starts an activity for a URL: launch posts a MiniMusicManager remove message, logs the
 * lowercased device brand, parses isLandscape and isFullScreen query flags into a WebLaunchConfig
 * and sends it as the "config" extra. isX5Enabled picks the target activity; it returns false, so
 * WebActivityNative is always chosen.
 */
package com.liulishuo.sprout.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.annotation.Keep

import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.view.MiniMusicManager

import java.io.Serializable

@Keep
class WebActivityHelper {

    /**
     * Serializable so it can be carried as an Intent extra.
     */
    data class WebLaunchConfig(
            val url: String,
            val isLandscape: Boolean,
            val isFullScreen: Boolean
    ) : SPKeepable, Serializable

    companion object {

        @JvmStatic
        fun launch(url: String, context: Context,disableAutoClose:Boolean = false) {
            MiniMusicManager.postRemoveMessage()
            SproutLog.i("check_phone_manufacturer",Build.BRAND.toLowerCase())
            if (isX5Enabled()) {
                context.startActivity(Intent(context, WebActivityX5::class.java).apply {
                    putExtra("config", parseConfig(url))
                    // Skipped when disableAutoClose is true.
                    if (!disableAutoClose) {
                        setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    // Comes after setFlags, which would otherwise erase it; a non-Activity context
                    // needs NEW_TASK to start an activity.
                    if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
                // Zero animation ids suppress the transition, which only an Activity can override.
                if (context is Activity) {
                    context.overridePendingTransition(0, 0)
                }
            } else {
                context.startActivity(Intent(context, WebActivityNative::class.java).apply {
                    putExtra("config", parseConfig(url))
                    if (!disableAutoClose) {
                        setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
                if (context is Activity) {
                    context.overridePendingTransition(0, 0)
                }
            }
        }

        /**
         * Missing flags default to false, so "...?isLandscape=true" yields (url, true, false); any
         * parse exception falls back to both false.
         */
        private fun parseConfig(url: String): WebLaunchConfig {
            return try {
                val uri = Uri.parse(url)
                val isLandscape = uri.getBooleanQueryParameter("isLandscape", false)
                val isFullScreen = uri.getBooleanQueryParameter("isFullScreen", false)
                WebLaunchConfig(url, isLandscape, isFullScreen)
            } catch (e: Exception) {
                WebLaunchConfig(url, false, false)
            }

        }

        fun isX5Enabled(): Boolean {
            return  false
        }

    }


}
