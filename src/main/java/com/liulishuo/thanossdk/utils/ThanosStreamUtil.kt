package com.liulishuo.thanossdk.utils

import java.io.File
import java.io.IOException

/**
 * Small text files the SDK shares between its processes (the stored user id). Failures are
 * logged, never thrown.
 */
object ThanosStreamUtil {

    private const val TAG = "ThanosStreamUtil"

    fun writeString(file: File, text: String) {
        try {
            file.parentFile?.mkdirs()
            file.writeText(text, Charsets.UTF_8)
        } catch (e: IOException) {
            ThanosSelfLog.e(TAG) { "write ${file.path}: $e" }
        }
    }

    /**
     * Null when the file is missing or cannot be read.
     */
    fun readString(file: File): String? {
        if (!file.isFile) return null
        return try {
            file.readText(Charsets.UTF_8)
        } catch (e: IOException) {
            ThanosSelfLog.e(TAG) { "read ${file.path}: $e" }
            null
        }
    }
}
