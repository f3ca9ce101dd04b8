// Stand-in for the maker's speech-scoring library (utils.FileUtil): no registry serves it.
// Written from the app's calls, which keep the library's short member names; the helpers do real
// file work.
package com.liulishuo.lingoscorer.utils

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * File helpers used when the scorer's resource file is copied out of the assets.
 */
object FileUtil {

    /** The MD5 of [file] as 32 lower-case hex digits, or null when it cannot be read. */
    @JvmStatic
    fun L(file: File): String? {
        if (!file.isFile) return null
        return try {
            val digest = MessageDigest.getInstance("MD5")
            file.inputStream().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        } catch (e: IOException) {
            null
        }
    }

    /** Deletes [file], and everything under it when it is a directory. */
    @JvmStatic
    fun M(file: File): Boolean = !file.exists() || file.deleteRecursively()

    /**
     * Copies the asset named [assetName] to [target], replacing it. Returns false when the asset
     * is missing or the copy fails; a partial copy is removed.
     */
    @JvmStatic
    fun b(context: Context, assetName: String, target: File): Boolean {
        return try {
            target.parentFile?.mkdirs()
            context.assets.open(assetName).use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
            true
        } catch (e: IOException) {
            target.delete()
            false
        }
    }
}
