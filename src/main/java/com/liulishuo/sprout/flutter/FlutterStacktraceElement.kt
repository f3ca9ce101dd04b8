/*
 * Holds one stack trace entry's message, file, line and column.
 */
package com.liulishuo.sprout.flutter

data class FlutterStacktraceElement(
    val msg: String,
    val file: String,
    val line: Int,
    val column: Int
)
