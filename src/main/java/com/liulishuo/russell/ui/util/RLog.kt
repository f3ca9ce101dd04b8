package com.liulishuo.russell.ui.util

import android.util.Log
import com.liulishuo.russell.AuthContext

/** Debug log of the login screens; quiet unless [AuthContext.debug] is on. */
object RLog {
    private const val TAG = "RussellUI"

    fun d(message: String) {
        if (AuthContext.debug) Log.d(TAG, message)
    }
}
