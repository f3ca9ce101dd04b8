// Stand-in for the Zego Edu SDK's logger: the SDK ships as a copied jar with native libraries and no
// registry serves it. Written from the app's callers, not from the vendor's code.
package com.zego.edu.logger

import android.util.Log

/**
 * The whiteboard library's log sink. The stand-in hands each line to android.util.Log (levels 0
 * and 1 are errors, 2 warnings, 3 information, 4 debug) and keeps the folder settings without
 * writing files.
 */
object ZegoEduLogger {
    private const val TAG = "ZegoEdu"

    @Volatile private var headInfo: String? = null
    @Volatile private var folder: String? = null
    @Volatile private var level = 3
    @Volatile private var maxFileSize = 0L

    /** Text written at the head of each log file (SDK version, device). */
    @JvmStatic
    fun setHeadinfo(info: String) {
        headInfo = info
        Log.i(TAG, info)
    }

    /** Log folder, highest level written and the size limit of a log file. */
    @JvmStatic
    fun setFolder(path: String?, level: Int, maxFileSize: Long) {
        folder = path
        this.level = level
        this.maxFileSize = maxFileSize
    }

    @JvmStatic
    fun writeLog(level: Int, message: String) {
        if (level > this.level) return
        val priority = when (level) {
            0, 1 -> Log.ERROR
            2 -> Log.WARN
            3 -> Log.INFO
            else -> Log.DEBUG
        }
        Log.println(priority, TAG, message)
    }
}
