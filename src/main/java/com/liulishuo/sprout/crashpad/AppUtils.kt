/*
 * Extensions that describe the running app for crash reports: process name, uptime, free memory
 * and version. Three of them return a placeholder ("unknown" or -1) instead of throwing when the
 * system lookup fails.
 */
package com.liulishuo.sprout.crashpad

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.text.format.Formatter
import android.util.Log
import java.io.File

const val MILLIS_PER_SECOND = 1000

/**
 * Matches the current pid against the running app processes; a null list or no match gives
 * "unknown".
 */
@Suppress("DEPRECATION")
fun Context.getProcessName(): String? {
    val pid = Process.myPid()
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val processes = manager.runningAppProcesses
    if (processes != null) {
        for (process in processes) {
            if (process.pid == pid) {
                return process.processName
            }
        }
    }

    return "unknown"
}

@Suppress("DEPRECATION")
fun getProcessUptime(): Long {
    val startTime: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Process.getStartElapsedRealtime()
    } else {
        try {
            // field 22 of /proc/<pid>/stat is the start time in clock ticks
            val startTicks = File("/proc/${Process.myPid()}/stat")
                .bufferedReader()
                .use { it.readLine() }
                .split(" ")[21]
                .toLong()
            // Converts ticks to ms. With 100 ticks per second, 1000 / 100 = 10, so 5000 ticks give
            // 50000 ms since boot, the same clock elapsedRealtime uses.
            MILLIS_PER_SECOND / Os.sysconf(OsConstants._SC_CLK_TCK) * startTicks
        } catch (e: Exception) {
            return -1
        }
    }
    // Uptime is the time since boot minus the process start time, both in ms.
    return SystemClock.elapsedRealtime() - startTime
}

@Suppress("DEPRECATION")
fun Context.getAvailableMemory(): String {
    val activityManager =
        getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memoryInfo = ActivityManager.MemoryInfo()
    activityManager.getMemoryInfo(memoryInfo)

    // The percentage is availMem * 100 / totalMem, so 1 GB free of 4 GB shows "25.00%" after the
    // slash.
    return Formatter.formatFileSize(this, memoryInfo.availMem) + "/" + String.format(
        "%.2f",
        (memoryInfo.availMem.toDouble() * 100) / memoryInfo.totalMem
    ) + "%"
}


fun Context.getAppVersion(): String {
    return try {
        packageManager?.getPackageInfo(
            packageName, 0
        )?.versionName ?: "unknown"
    } catch (e: Exception) {
        Log.e("Utils", "Exception", e)
        "unknown"
    }
}
