package com.liulishuo.sprout.photoupload.compress

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Shrinks a photo before it is uploaded: scaled so that its longer side is at most [maxSide]
 * pixels, turned upright by its EXIF orientation, saved as a JPEG of [quality] into the cache.
 * The source file is left alone.
 */
class CompressHelper private constructor(
    private val context: Context,
    private val maxSide: Int = 1280,
    private val quality: Int = 80
) {

    /** The compressed copy of [file]; throws IOException when [file] is not a readable picture. */
    @Throws(IOException::class)
    fun compressToFile(file: File): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("not a picture: $file")
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2
        }
        var bitmap = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("cannot decode $file")
        val longer = maxOf(bitmap.width, bitmap.height)
        if (longer > maxSide) {
            val scale = maxSide.toFloat() / longer
            bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        }
        val degrees = rotationOf(file)
        if (degrees != 0) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
        }
        val dir = File(context.cacheDir, "compress").apply { mkdirs() }
        val out = File(dir, "compressed_${System.currentTimeMillis()}_${file.nameWithoutExtension}.jpg")
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        return out
    }

    private fun rotationOf(file: File): Int = runCatching {
        when (ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }.getOrDefault(0)

    companion object {
        @Volatile
        private var default: CompressHelper? = null

        @JvmStatic
        fun getDefault(context: Context): CompressHelper =
            default ?: synchronized(this) {
                default ?: CompressHelper(context.applicationContext ?: context).also { default = it }
            }
    }
}
