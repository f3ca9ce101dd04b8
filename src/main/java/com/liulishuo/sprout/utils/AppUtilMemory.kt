package com.liulishuo.sprout.utils

import android.app.ActivityManager
import android.content.Context

/**
 * Logs the memory the process uses and the device has left, so that screens heavy on memory
 * (Flutter and game pages) leave a trace of it on resume and pause.
 */
fun AppUtil.printMemoryInfo(context: Context) {
    val runtime = Runtime.getRuntime()
    val usedMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
    val maxMb = runtime.maxMemory() / (1024 * 1024)
    val info = ActivityManager.MemoryInfo()
    (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(info)
    SproutLog.d(
        "AppUtil",
        "memory ${context.javaClass.simpleName}: heap $usedMb/$maxMb MB, device available " +
            "${info.availMem / (1024 * 1024)} MB, low=${info.lowMemory}"
    )
}
