/*
 * Works out a short label for the current process and caches it in a companion field, which
 * setName can also fill in advance. The label comes from the running-process list matched against
 * this process's pid. It names the per-process folder that FileUtils creates.
 */
package com.liulishuo.thanossdk.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process

class ThanosNameUtils {
    companion object {

        private var name: String? = null

        @JvmStatic
        fun getName(): String? {
            return name
        }

        @JvmStatic
        fun setName(name: String?) {
            this.name = name
        }

        /**
         * 此非线程安全
         * 可能存在 getName 为空的场景
         */
        fun resolveProcessName(context: Context): String {
            getName()?.let {
                return it
            }
            val processName = getProcessName(context)
            // The package name itself maps to "main", and a name with a colon keeps the segment
            // after the first colon, so "a.b:push" gives "push". If no match is found the result
            // is "unknown", and that value is cached too.
            val finalProcessName = when {
                processName != null -> {
                    var tempName =
                        if (processName == context.packageName) {
                            "main"
                        } else {
                            processName
                        }
                    if (tempName.contains(":")) {
                        tempName =
                            tempName.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray()[1]
                    }
                    tempName
                }
                else -> "unknown"
            }

            setName(finalProcessName)
            return finalProcessName
        }

        private fun getRunningProcesses(context: Context): MutableList<ActivityManager.RunningAppProcessInfo>? {
            val activityManager =
                context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            return activityManager.runningAppProcesses
        }

        /**
         * Queries the process list on every call instead of using the cached name.
         */
        fun isMainProcess(context: Context): Boolean {
            val processName = getProcessName(context)
            return processName != null && processName == context.packageName
        }

        /**
         * Returns null if the list is null or empty, or if no entry has this process's pid.
         */
        private fun getProcessName(context: Context): String? {
            val processInfoList = getRunningProcesses(context)
            if (processInfoList != null && processInfoList.isNotEmpty()) {
                for (processInfo in processInfoList) {
                    if (processInfo.pid == Process.myPid()) {
                        return processInfo.processName
                    }
                }
            }
            return null
        }
    }
}
