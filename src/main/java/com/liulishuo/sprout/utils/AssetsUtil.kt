/*
 * Reads stream text and checks whether a file exists in the app's assets.
 */
package com.liulishuo.sprout.utils

import android.content.Context
import java.io.InputStream

object AssetsUtil {

    fun readText(inputStream: InputStream?): String {
        // Decodes with the platform default charset.
        return String(FileUtils.readStreamBytes(inputStream))
    }

    fun assetExists(context: Context, path: String, fileName: String): Boolean {
        val am = context.assets
        try {
            // An I/O failure or a null listing ends in the catch and yields false.
            val names = am.list(path)!!
            return names.find { it == fileName } != null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }
}
