/*
 * Formats log lines as bracketed key, method, line and file ID followed by the message. Each line
 * is forwarded to the logger returned by ZegoDocsSDK.getLogger(), with a numeric level fixed per
 * method. The key constants tag the subsystem a line comes from.
 */
package im.zego.zegodocs.sdk.log

import im.zego.zegodocs.sdk.ZegoDocsSDK

class DocsLogger {
    companion object {
        const val TAG = "TAG_DOCSSDK"
        const val MANAGER_KEY = "KEY_MANAGER"
        const val DOCSVIEW_KEY = "KEY_DOCSVIEW"
        const val MEMORY_KEY = "KEY_MEMORY"
        const val ERROR_KEY = "KEY_ERROR"

        /**
         * Starts false, and only the private setter changes it.
         */
        private var enabled = false

        private fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }

        fun isEnabled(): Boolean {
            return enabled
        }

        @JvmStatic
        fun debug(key: String, method: String, line: Int, fileID: String?, message: String) {
            // For example, debug("KEY_MANAGER", "load", 12, null, "ok") yields
            // [KEY_MANAGER][load][12]:[null],ok, because a null fileID is interpolated as the text
            // null.
            val log = "[$key][$method][$line]:[$fileID],$message"
            // This method passes level 4, while info, warn and error pass 1, 3 and 2 with the same
            // format string.
            ZegoDocsSDK.getLogger().log(4, log)
        }

        @JvmStatic
        fun info(key: String, method: String, line: Int, fileID: String?, message: String) {
            val log = "[$key][$method][$line]:[$fileID],$message"
            ZegoDocsSDK.getLogger().log(1, log)
        }

        @JvmStatic
        fun warn(key: String, method: String, line: Int, fileID: String?, message: String) {
            val log = "[$key][$method][$line]:[$fileID],$message"
            ZegoDocsSDK.getLogger().log(3, log)
        }

        @JvmStatic
        fun error(key: String, method: String, line: Int, fileID: String?, message: String) {
            val log = "[$key][$method][$line]:[$fileID],$message"
            ZegoDocsSDK.getLogger().log(2, log)
        }
    }
}
