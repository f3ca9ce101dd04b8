package com.liulishuo.sprout.creatsharepic

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

/**
 * Writes composed share pictures to files, since WeChat and Flutter take a picture by its path.
 */
object BitmapUtil {

    /**
     * Saves [bitmap] as [fileName] in [dir] (JPEG for a .jpg/.jpeg name, PNG otherwise) and returns
     * its absolute path, or null when nothing could be written.
     */
    fun saveBitmap(bitmap: Bitmap, dir: File, fileName: String, quality: Int = 100): String? {
        if (!dir.exists() && !dir.mkdirs()) return null
        val file = File(dir, fileName)
        val format = if (fileName.endsWith(".jpg", true) || fileName.endsWith(".jpeg", true)) {
            Bitmap.CompressFormat.JPEG
        } else {
            Bitmap.CompressFormat.PNG
        }
        return try {
            val written = FileOutputStream(file).use { bitmap.compress(format, quality, it) }
            if (written) file.absolutePath else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Copies a decoded picture into [dir] for sharing; null when there is no picture or it could
     * not be written.
     */
    fun toTmpFile(bitmap: Bitmap?, dir: File, fileName: String): String? {
        return bitmap?.let { saveBitmap(it, dir, fileName) }
    }
}
