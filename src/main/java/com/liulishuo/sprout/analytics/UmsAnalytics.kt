/*
 * Starts the UMS analytics agent and gates later user-id updates on that start. init configures
 * the agent from Config and the device id, routes UmsGroundListener foreground and background
 * events into UmsEvent, and reports any crash saved from an earlier run.
 */
package com.liulishuo.sprout.analytics

import android.app.Application
import com.liulishuo.sprout.User
import com.liulishuo.sprout.crash.CrashHandler
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.DeviceUtil
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.ums.UmsAgent
import com.liulishuo.ums.UmsEvent
import io.flutter.Log

object UmsAnalytics {
    var isInitialized = false
        private set

    fun setInitialized(initialized: Boolean) {
        isInitialized = initialized
    }

    fun setUserId(userId: String) {
        // Calls made before init, or after setInitialized(false), are dropped, not queued.
        if (!isInitialized) {
            return
        }
        UmsAgent.getInstance().setUserId(userId)
    }

    fun init(app: Application, user: User?) {
        // The flag is set before the agent's init runs, so it reads true even if that call throws.
        isInitialized = true
        Log.setLogLevel(android.util.Log.VERBOSE)
        // Logs the literal text null when no user is given.
        SproutLog.d("userId", user?.id.toString())
        UmsAgent.getInstance().init(
            app,
            Config.getConfigUrl(),
            Config.appId,
            Config.getLogAppKey(),
            user?.id,
            Config.getChannel(app),
            DeviceUtil.getDeviceId(app),
            Config.getErrorCollectUrl()
        )
        UmsAgent.getInstance().setDebug(false)
        UmsGroundListener.getInstance().addListener(object : UmsGroundListener.GroundListener {
            override fun onForeground() {
                UmsEvent.onForeground()
            }

            override fun onBackground() {
                UmsEvent.onBackground()
            }
        })
        val errorInfo = CrashHandler.getLastCrash()
        if (errorInfo != null) {
            CrashHandler.reportCrash(errorInfo)
            // Cleared after reporting so the same crash is not sent again on the next start.
            CrashHandler.clearLastCrash()
        }
    }
}
