/*
 * Starts X5 web engine setup as soon as the service is created, and stops the service once view
 * initialization reports back, whether it succeeded or not. onBind returns null, so the service
 * can only be started, never bound.
 */
package com.liulishuo.sprout

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.liulishuo.sprout.utils.SproutLog
import com.tencent.smtt.sdk.QbSdk

class AdvanceLoadX5Service : Service() {

    var preInitCallback: QbSdk.PreInitCallback = object : QbSdk.PreInitCallback {

        // Both branches stop the service, so a failed load ends the work with just a log line.
        // onCoreInitFinished only logs and never stops it.
        override fun onViewInitFinished(success: Boolean) {
            if (success) {
                SproutLog.d("X5WebviewInit", "X5内核初始化成功")
                stopSelf()
            } else {
                SproutLog.d("X5WebviewInit", "X5内核初始化失败，切换为系统内核")
                stopSelf()
            }
        }

        override fun onCoreInitFinished() {
            SproutLog.d("X5WebviewInit", "X5内核初始化结束")
        }
    }

    override fun onCreate() {
        super.onCreate()
        initX5Core()
    }

    private fun initX5Core() {
        QbSdk.initX5Environment(applicationContext, preInitCallback)
    }

    override fun onBind(intent: Intent): IBinder? = null
}
