package com.liulishuo.sprout

import android.content.Context
import com.liulishuo.sprout.crash.CrashHandler
import com.liulishuo.sprout.utils.AppUtil
import com.tencent.bugly.crashreport.CrashReport

/**
 * Crash reporting through Bugly: [init] starts it once per process with [CrashHandler] recording
 * each crash, [setUser] tags the reports with the signed-in user, [reportException] sends an
 * exception the app caught but wants to hear about.
 */
object CrashManager {

    private const val BUGLY_APP_ID = "YOUR_BUGLY_APP_ID"

    fun init(context: Context) {
        val appContext = context.applicationContext
        val processName = AppUtil.getProcessName(appContext)
        val isMainProcess = AppUtil.isMainProcess(appContext)
        CrashHandler.init(processName, isMainProcess)
        val strategy = CrashReport.UserStrategy(appContext).apply {
            setCrashHandleCallback(CrashHandler)
            // Only the main process reports on its own; the others report when they crash.
            setUploadProcess(isMainProcess)
        }
        CrashReport.initCrashReport(appContext, BUGLY_APP_ID, false, strategy)
    }

    /** Tags the following reports with the user's id; null clears it. */
    fun setUser(user: User?) {
        CrashReport.setUserId(user?.id ?: "")
    }

    fun reportException(throwable: Throwable) {
        CrashReport.postCatchedException(throwable)
    }
}
