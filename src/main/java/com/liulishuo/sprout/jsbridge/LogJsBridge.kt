/*
 * Exposes a log method callable from JS that sends a level name and text to the injected ILog.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.lingococos2dx.jsbridge.Validatable
import com.liulishuo.sprout.SPKeepable

class LogJsBridge(private val log: ILog): BaseSproutJsBridge() {
    data class LogParam(
        val level: String?,
        val content: String?
    ): Validatable, SPKeepable {
        companion object {
            /**
             * Each entry matches one branch in log below, and a level outside this list fails
             * validation.
             */
            private val LEVELS = arrayListOf("verbose","debug", "info","warning","error")
        }

        /**
         * Valid only when level is one of LEVELS and content holds a non-whitespace character; a
         * null level fails the contains check.
         */
        override fun isValidate(): Boolean =
            LEVELS.contains(level)
                    &&
                    !content.isNullOrBlank()
    }

    @JsMethod("log")
    fun log(param: LogParam){
        // The when has no else branch, so an unlisted level logs nothing; the fallback text is
        // used only when content is null.
        when (param.level) {
            "verbose" -> log.v(param.content ?: "mgs is null")
            "debug" -> log.d(param.content ?: "mgs is null")
            "info" -> log.i(param.content ?: "mgs is null")
            "warning" -> log.w(param.content ?: "mgs is null")
            "error" -> log.e(param.content ?: "mgs is null")
        }
    }
}
