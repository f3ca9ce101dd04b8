/*
 * Pairs a numeric resource id with its content string; toString prints both inside braces on
 * separate lines.
 */
package com.liulishuo.dmp.model

data class ResourceBean (var resId: Number ,var resContent: String) {
    fun getResIdValue(): Number {
        return resId
    }

    override fun toString(): String {
        return """{
                 |resId = $resId
                 |resContent = $resContent
                 |}""".trimMargin()

    }
}
