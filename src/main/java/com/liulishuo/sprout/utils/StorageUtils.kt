package com.liulishuo.sprout.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.io.File

/**
 * Where the app puts pictures it makes or crops, and how much room the storage has left (the disk
 * check before downloads).
 */
object StorageUtils {

    private const val IMAGE_CACHE_DIR = "images"

    /** Whether external storage is mounted and writable. */
    @JvmStatic
    fun isExternalStorageAvailable(): Boolean =
        Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    /**
     * Whether the app may use its external storage: from Android 4.4 on its own directories need no
     * permission; before, it needs WRITE_EXTERNAL_STORAGE.
     */
    @JvmStatic
    fun canAccessExternalStorage(context: Context?): Boolean {
        if (context == null) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) return true
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** Free bytes on the internal data partition. */
    @JvmStatic
    fun getAvailableInternalStorageSize(): Long = availableBytes(Environment.getDataDirectory())

    /** Free bytes on external storage; 0 when it is not mounted. */
    @JvmStatic
    fun getAvailableExternalStorageSize(): Long =
        if (isExternalStorageAvailable()) availableBytes(Environment.getExternalStorageDirectory()) else 0L

    private fun availableBytes(dir: File): Long = try {
        val stat = StatFs(dir.path)
        stat.availableBlocksLong * stat.blockSizeLong
    } catch (e: Exception) {
        0L
    }

    /**
     * The app's own directory for pictures it keeps (shares, crops): on external storage when
     * mounted, else in internal files; null only when neither can be made.
     */
    @JvmStatic
    fun getStorageDir(context: Context?): File? {
        if (context == null) return null
        val dir = (if (isExternalStorageAvailable()) context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) else null)
            ?: File(context.filesDir, Environment.DIRECTORY_PICTURES)
        if (!dir.exists() && !dir.mkdirs()) return null
        return dir
    }

    /** The app's cache directory, external when mounted. */
    @JvmStatic
    fun getCacheDirectory(context: Context): File =
        (if (isExternalStorageAvailable()) context.externalCacheDir else null) ?: context.cacheDir

    /** A cache directory for pictures on their way elsewhere (a photo before it is cropped). */
    @JvmStatic
    fun getImageCacheDir(context: Context): File =
        File(getCacheDirectory(context), IMAGE_CACHE_DIR).apply { mkdirs() }
}
