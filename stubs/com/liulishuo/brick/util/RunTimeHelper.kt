// Stand-in for the maker's "brick" utility library (util.RunTimeHelper): no registry serves it.
// Written from the app's calls: asks ActivityManager whether this app's process is in the foreground.
package com.liulishuo.brick.util

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/**
 * Foreground checks for the analytics code, answered from ActivityManager's list of running
 * processes.
 */
object RunTimeHelper {

    /**
     * True when this process is listed as a foreground process (an activity of it is shown).
     */
    @JvmStatic
    fun isAppOnForeground(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return false
        val processes = manager.runningAppProcesses ?: return false
        val pid = Process.myPid()
        val packageName = context.packageName
        return processes.any {
            (it.pid == pid || it.processName == packageName) &&
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }

    /** Same as [isAppOnForeground]; the UMS uploader calls it under this name. */
    @JvmStatic
    fun isForeground(context: Context): Boolean = isAppOnForeground(context)
}
