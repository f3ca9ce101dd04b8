/*
 * Contract the host supplies to this module: it launches the game with the caller's token and
 * user, reports the outcome through Callback, and provides the logger every class here writes to.
 */
package com.liulishuo.sprout.submarine

import android.app.Activity

interface IApi {
    interface Callback {
        fun success()
        fun error(e: Throwable?)
    }

    fun launchGame(activity: Activity, token: String, user: String, callback: Callback)
    fun getLogger(): Logger

    interface Logger {
        fun d(
            tag: String,
            message: String
        )

        fun e(
            tag: String,
            message: String,
            e: Throwable? = null
        )
    }
}
