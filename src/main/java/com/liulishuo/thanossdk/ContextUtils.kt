/*
 * Holds one process-wide application Context, which stays null until setApplicationContext is
 * called.
 */
package com.liulishuo.thanossdk

import android.annotation.SuppressLint
import android.content.Context

internal class ContextUtils {
    companion object {
        @SuppressLint("StaticFieldLeak")
        private var mContext: Context? = null

        fun setApplicationContext(context: Context) {
            // Keeping applicationContext rather than the passed context avoids holding an
            // Activity.
            mContext = context.applicationContext
        }

        val applicationContext: Context?
            get() = mContext
    }
}
