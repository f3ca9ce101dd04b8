package com.liulishuo.sprout.utils

import android.content.Context
import java.io.File
import java.io.InputStream
import java.util.Locale

/**
 * The app's file chores: clearing caches and what a user left on disk, copying assets and files,
 * and sizes as text.
 */
object FileUtils {

    /** Where each web page keeps its files, one directory per page (see BaseWebActivity). */
    private const val WEB_SOURCE_DIR = "web_source"
    private const val WEB_USER_DATA_DIR = "userData"
    private const val WEB_RECORD_AUDIO_DIR = "user_record_audio"
    /** Where Flutter pages keep the assets they download. */
    private const val FLUTTER_DIR = "flutter"

    /** Empties the internal and external cache directories (the directories themselves stay). */
    @JvmStatic
    fun clearAllCaches(context: Context) {
        context.cacheDir?.listFiles()?.forEach { it.deleteRecursively() }
        context.externalCacheDir?.listFiles()?.forEach { it.deleteRecursively() }
    }

    /**
     * Deletes what web pages kept for the signed-in user: each page's user data and recorded
     * audio. Downloaded course content stays.
     */
    @JvmStatic
    fun clearUserData(context: Context) {
        File(context.filesDir, WEB_SOURCE_DIR).listFiles()?.forEach { page ->
            File(page, WEB_USER_DATA_DIR).deleteRecursively()
        }
        File(context.cacheDir, WEB_SOURCE_DIR).listFiles()?.forEach { page ->
            File(page, WEB_RECORD_AUDIO_DIR).deleteRecursively()
        }
    }

    /** Deletes the assets Flutter pages downloaded; they are fetched again when needed. */
    @JvmStatic
    fun clearFlutterAssets(context: Context) {
        File(context.filesDir, FLUTTER_DIR).deleteRecursively()
    }

    /** Deletes [file], and everything under it when it is a directory. */
    @JvmStatic
    fun deleteRecursively(file: File): Boolean = file.deleteRecursively()

    /** Adds the absolute path of every file under [dir], at any depth, to [results]. */
    @JvmStatic
    fun collectFilePaths(dir: File, results: MutableList<String>) {
        dir.walkTopDown().filter { it.isFile }.forEach { results.add(it.absolutePath) }
    }

    /** The last segment of [path]: "a/b/c.png" gives "c.png". */
    @JvmStatic
    fun getFileNameFromPath(path: String): String = path.substringAfterLast('/')

    /** Copies the asset [assetName] to [destPath], replacing what is there. */
    @JvmStatic
    fun copyAssetsToStorage(context: Context, assetName: String, destPath: String): Boolean = try {
        context.assets.open(assetName).use { input ->
            File(destPath).outputStream().use { output -> input.copyTo(output) }
        }
        true
    } catch (e: Exception) {
        false
    }

    /** Copies [source] to [target], replacing it; false when the copy failed. */
    @JvmStatic
    fun copyFile(source: File, target: File): Boolean = try {
        source.copyTo(target, overwrite = true)
        true
    } catch (e: Exception) {
        false
    }

    /** Everything [inputStream] holds; the stream is closed. */
    @JvmStatic
    fun readStreamBytes(inputStream: InputStream?): ByteArray =
        inputStream?.use { it.readBytes() } ?: ByteArray(0)

    /** [bytes] in the largest unit that keeps it at 1 or more: "512B", "1.50KB", "2.00MB". */
    @JvmStatic
    fun formatSize(bytes: Double): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var size = bytes
        var unit = 0
        while (size >= 1024 && unit < units.size - 1) {
            size /= 1024
            unit++
        }
        return if (unit == 0) {
            "${size.toLong()}${units[unit]}"
        } else {
            String.format(Locale.US, "%.2f%s", size, units[unit])
        }
    }
}
