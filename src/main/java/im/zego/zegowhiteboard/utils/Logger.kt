/*
 * Builds one bracketed line from a key, method name, line number, whiteboard ID, graphic ID and
 * message, and writes it to ZegoEduLogger at a matching level. The same line goes to Android
 * Logcat only while isFinalReleaseVersion is false. Its setter is private and it starts true, and
 * nothing shown here changes it. The two-argument d only writes to Logcat, never to ZegoEduLogger.
 */
package im.zego.zegowhiteboard.utils

import android.util.Log

import com.zego.edu.logger.ZegoEduLogger

/**
 * 内部日志模块
 */
class Logger {
    companion object {
        val KEY_MODULE = "KEY_MODULE"
        val KEY_GRAPHIC = "KEY_GRAPHIC"
        val KEY_VIEW = "KEY_VIEW"
        val KEY_MANAGER = "KEY_MANAGER"
        val KEY_ERROR = "KEY_ERROR"

        var isFinalReleaseVersion: Boolean = true
            private set

        fun d(tag: String, string: String) {
            if (!isFinalReleaseVersion) {
                Log.d(tag, string);
            }
        }

        fun e(key: String, methodName: String, line: Int, whiteboardID: String?, graphicID: String?, msg: String) {
            val string = "[$key][$methodName][$line]:[$whiteboardID][$graphicID],$msg"
            if (!isFinalReleaseVersion) {
                Log.e(key, string)
            }

            // Written whatever the flag says, at level 1.
            ZegoEduLogger.writeLog(kZegoDocsLogLevelError, string)
        }

        fun i(key: String, methodName: String, line: Int, whiteboardID: String?, graphicID: String?, msg: String) {
            val string = "[$key][$methodName][$line]:[$whiteboardID][$graphicID],$msg"
            if (!isFinalReleaseVersion) {
                Log.i(key, string)
            }

            // The info method writes at the generic level 3.
            ZegoEduLogger.writeLog(kZegoDocsLogLevelGeneric, string)
        }

        fun w(key: String, methodName: String, line: Int, whiteboardID: String?, graphicID: String?, msg: String) {
            val string = "[$key][$methodName][$line]:[$whiteboardID][$graphicID],$msg"
            if (!isFinalReleaseVersion) {
                Log.w(key, string)
            }

            ZegoEduLogger.writeLog(kZegoDocsLogLevelWarning, string)
        }

        fun d(key: String, methodName: String, line: Int, whiteboardID: String?, graphicID: String?, msg: String) {
            val string = "[$key][$methodName][$line]:[$whiteboardID][$graphicID],$msg"
            if (!isFinalReleaseVersion) {
                Log.d(key, string)
            }

            // The debug method writes at level 4.
            ZegoEduLogger.writeLog(kZegoDocsLogLevelDebug, string)
        }

        /***
         * 日志等级枚举
         */
        const val kZegoDocsLogLevelGrievous = 0
        const val kZegoDocsLogLevelError = 1 // 错误
        const val kZegoDocsLogLevelWarning = 2 // 告警
        const val kZegoDocsLogLevelGeneric = 3 // 信息
        const val kZegoDocsLogLevelDebug = 4 // 调试信息
    }
}
