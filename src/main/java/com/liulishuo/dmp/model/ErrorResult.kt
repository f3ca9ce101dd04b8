/*
 * Error outcome holding a code, a message and exception text, all empty by default, with a
 * multiline toString.
 */
package com.liulishuo.dmp.model

data class ErrorResult(var code:String="",var msg:String="", var e:String="") {
    override fun toString(): String {
        return """result = Error
                 |Code = $code
                 |msg = $msg
                 |e = $e
                 |""".trimMargin()

    }
}
