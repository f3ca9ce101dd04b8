/*
 * Provides process, device and diagnostic helpers built around one process-name lookup.
 * getProcessName tries the Application API, then ActivityThread by reflection, then the
 * running-process list, and falls back to the package name; the isXProcess checks compare that
 * result with fixed process names. The remaining helpers log memory figures, test screen size,
 * compare dotted version strings, capture the current stack as text and read the OpenGL ES major
 * version.
 */
package com.liulishuo.sprout.utils

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import com.liulishuo.sprout.SproutApplication
import java.io.PrintWriter
import java.io.StringWriter

object AppUtil {

    private const val TAG = "printMemoryMsg"

    /**
     * The main process is named after the package, so this check is also true when every lookup
     * fails and getProcessName returns the package-name fallback.
     */
    fun isMainProcess(context: Context) = context.packageName == getProcessName(context)

    fun isGameProcess(context: Context) = gameProcessName == getProcessName(context)

    fun isIdProcess(context: Context) = idProcessName == getProcessName(context)

    fun isWebviewProcess(context: Context) = webviewProcessName == getProcessName(context)

    fun killProcessByName(context: Context, processName: String) {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Names are matched ignoring case, and every matching entry is killed by its pid.
        am.runningAppProcesses.forEach {
            if (it.processName.equals(processName, ignoreCase = true)) {
                android.os.Process.killProcess(it.pid)
            }
        }
    }

    fun isPrivacyProcess(context: Context) = "com.liulishuo.sprout:privacy" == getProcessName(context)

    const val idProcessName = "com.liulishuo.sprout:id"

    const val gameProcessName = "com.liulishuo.sprout:game"

    const val webviewProcessName = "com.liulishuo.sprout:webview"

    fun getProcessName(context: Context): String {
        return getProcessNameFromApplication()
            ?: getProcessNameFromActivityThread()
            ?: getProcessNameFromActivityManager(context)
            ?: context.packageName
    }

    private fun getProcessNameFromApplication(): String? {
        // Application.getProcessName exists only from API 28, so earlier versions get null and the
        // next source is tried.
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            null
        }
        // Each source logs its result, or the text null, under its own tag.
        Log.i("Process-Application", name ?: "null")
        return name
    }

    @SuppressLint("DiscouragedPrivateApi", "PrivateApi")
    private fun getProcessNameFromActivityThread(): String? {
        // Any reflection failure, or a result that is not a String, becomes null.
        val processName = runCatching {
            val activityThreadClass = Class.forName(
                "android.app.ActivityThread",
                false,
                Application::class.java.classLoader
            )
            val method = activityThreadClass
                .getDeclaredMethod("currentProcessName")
                .apply { isAccessible = true }
            method.invoke(null) as? String
        }.getOrNull()
        Log.i("Process-ActivityThread", processName ?: "null")
        return processName
    }

    @Suppress("DEPRECATION")
    private fun getProcessNameFromActivityManager(context: Context): String? {
        val pid = android.os.Process.myPid()
        val mActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Returns the name of the entry whose pid equals this process; the result is null if
        // nothing matches or if the service or its list is unavailable.
        mActivityManager?.runningAppProcesses?.forEach { appProcess ->
            if (appProcess.pid == pid) {
                Log.i("Process-ActivityManager", appProcess.processName ?: "null")
                return appProcess.processName
            }
        }
        return null
    }

    fun printMemoryMsg(context: Context) {
        val runtime = Runtime.getRuntime()
        // A Long divided by the Float constant gives a fractional value, e.g. 1572864 bytes prints
        // as 1.5M.
        fun formatMegabytes(bytes: Long) = "${bytes / bytesPerMegabyte}M"
        fun printLogMessage(data: String) {
            SproutLog.i(TAG, data)
        }
        fun printVmMemoryInfo() {
            "------------------Java虚拟机内存信息-----------------".apply {
                printLogMessage(this)
            }
            printLogMessage("最大可用内存:" + formatMegabytes(runtime.maxMemory()))
            printLogMessage("当前可用内存:" + formatMegabytes(runtime.totalMemory()))
            printLogMessage("当前空闲内存:" + formatMegabytes(runtime.freeMemory()))
            printLogMessage("当前已使用内存:" + formatMegabytes(runtime.totalMemory() - runtime.freeMemory()))
            "------------------end-----------------".apply {
                printLogMessage(this)
            }
        }
        fun printNativeMemoryInfo() {
            "------------------原生内存信息-----------------".apply {
                printLogMessage(this)
            }
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            ActivityManager.MemoryInfo().apply {
                am.getMemoryInfo(this)
                printLogMessage("最大可用内存:" + formatMegabytes(totalMem))
                printLogMessage("当前可用内存:" + formatMegabytes(availMem))
                printLogMessage("低内存阈值:" + formatMegabytes(threshold))
            }

            "------------------end-----------------".apply {
                printLogMessage(this)
            }
        }
        printNativeMemoryInfo()
    }

    private const val bytesPerMegabyte = 1024f * 1024f

    private fun isLargeScreen(context: Context): Boolean {
        val resources = context.resources
        // Only the screen-size bits are kept before the comparison, so both large and xlarge
        // layouts count as large.
        return resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /**
     * 判断是否平板
     */
    fun isPad(): Boolean {
        return isLargeScreen(SproutApplication.instance)
    }

    /**
     * 比较两个版本号的大小。
     */
    fun compareVersion(v1: String, v2: String): Boolean {
        val versionArr1 = v1.split(".")
        val versionArr2 = v2.split(".")
        val minLen = kotlin.math.min(versionArr1.size, versionArr2.size)
        var diff: Int
        for (i in 0 until minLen) {
            // Segments are compared as integers, so 1.10 beats 1.9; a non-numeric segment throws
            // NumberFormatException.
            diff = versionArr1[i].toInt().compareTo(versionArr2[i].toInt())
            when {
                diff > 0 -> return true
                diff < 0 -> return false
            }
        }
        // When every shared segment is equal, the longer string wins: 1.2.0 against 1.2 gives
        // true, and equal strings give false, so true means strictly newer.
        return versionArr1.size > versionArr2.size
    }

    fun getStackMsg(): String {
        try {
            // The exception is thrown and caught at once only to capture the current stack, and
            // the text begins with the exception line carrying the message getStackMsg.
            throw Exception("getStackMsg")
        } catch (ex: Exception) {
            StringWriter().let {
                ex.printStackTrace(PrintWriter(it))
                return it.toString()
            }
        }
    }

    /**
     * 获取 SDK 可用的 OpenGL ES 版本
     */
    fun getGlEsVersion(context: Context): Int {
        val mActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = mActivityManager.deviceConfigurationInfo
        val hexGlEsVersion = info.reqGlEsVersion
        // The major version sits in the upper 16 bits, e.g. 0x00030002 shifts to 3.
        return hexGlEsVersion ushr 16
    }
}
