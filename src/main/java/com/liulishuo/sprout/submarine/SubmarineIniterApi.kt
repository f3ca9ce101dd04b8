/*
 * Hands a game launch off from a host: it stores the given token, parses the user JSON into a User
 * and saves it, opens GameActivity, and reports the outcome through the callback. getLogger gives
 * callers a logger that forwards straight to Android's Log.
 */
package com.liulishuo.sprout.submarine

import android.app.Activity
import android.util.Log
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.game.GameActivity
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil

const val TAG = "SubmarineIniterApi"

object SubmarineIniterApi : IApi {
    override fun launchGame(
            activity: Activity,
            token: String,
            user: String,
            callback: IApi.Callback) {
        // The token is stored before the try block, so it stays saved even when parsing the user
        // or opening the game fails.
        UserManager.updateToken(token)
        try {
            val userInfo = JsonHelper.fromJson<User>(user, User::class.java)
            SproutLog.d(TAG, "${userInfo?.login}, ${userInfo?.children}")
            // A null parse result skips saving but still opens the game and reports success.
            userInfo?.let { UserManager.saveUser(it) }
            GameActivity.dispatch(activity, "eva")
            callback.success()
        } catch (e: Exception) {
            callback.error(e)
            SproutLog.e(TAG, "gson User Error", e)
            ToastUtil.showShort(activity, "Fetch User Error")
        }
    }

    override fun getLogger(): IApi.Logger {
        // A new anonymous logger is built on each call and keeps no state.
        return object : IApi.Logger {
            override fun e(tag: String, message: String, e: Throwable?) {
                Log.e(tag, message, e)
            }

            override fun d(tag: String, message: String) {
                Log.d(tag, message)
            }
        }
    }
}
