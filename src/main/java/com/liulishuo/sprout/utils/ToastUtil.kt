package com.liulishuo.sprout.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes

object ToastUtil {
    /**
     * Toasts are built and shown on the main thread whatever thread calls in, and the last-message
     * fields are only touched inside posted blocks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var lastShortMessage: String? = null
    private var lastShortTime: Long = 0
    private var lastLongMessage: String? = null
    private var lastLongTime: Long = 0

    /**
     * 短提示
     */
    fun showShort(context: Context, msg: String): Boolean {
        // Returns whether the block was queued, not whether a toast appeared; a skipped duplicate
        // still returns true.
        return mainHandler.post {
            // Skip the same message if it was shown less than 2 seconds ago
            if (lastShortMessage == msg
                && System.currentTimeMillis() - lastShortTime < 2000) {
                return@post
            }
            val toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
            lastShortMessage = msg
            // The window runs from the last shown toast. Same text at 0, 1500 and 2500 ms: shown,
            // skipped, shown.
            lastShortTime = System.currentTimeMillis()
            toast.show()
        }
    }

    fun showShortResource(context: Context, @StringRes msgResId: Int) {
        // The string is resolved on the calling thread before posting.
        showShort(context, context.resources.getString(msgResId))
    }

    /**
     * 长提示
     */
    fun showLong(context: Context, msg: String): Boolean {
        // Same rules as showShort, with a 5 second window kept separately from short toasts.
        return mainHandler.post {
            // Skip the same message if it was shown less than 5 seconds ago
            if (lastLongMessage == msg
                && System.currentTimeMillis() - lastLongTime < 5000) {
                return@post
            }
            val toast = Toast.makeText(context, msg, Toast.LENGTH_LONG)
            lastLongMessage = msg
            lastLongTime = System.currentTimeMillis()
            toast.show()
        }
    }

    fun showLongResource(context: Context, @StringRes msgResId: Int) {
        showLong(context, context.resources.getString(msgResId))
    }

    /**
     * Tells the user that [permissionName] (e.g. "课堂录音权限") was refused and where to grant
     * it.
     */
    fun showPermissionDeniedToast(context: Context, permissionName: String) {
        showShort(context, "没有获得$permissionName，请在系统设置中开启")
    }
}
