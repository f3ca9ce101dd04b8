// Stand-in for the maker's "brick" utility library (util.StorageUtils): no registry serves it.
// Written from the app's calls: directories for generated pictures and temporary share files.
package com.liulishuo.brick.util

import android.content.Context
import java.io.File

/**
 * Storage directories the share-picture code writes into. Both prefer the app's external
 * directories and fall back to internal storage when no external storage is mounted.
 */
object StorageUtils {

    /**
     * A persistent directory for files the app creates (the app's external files directory, else
     * its internal files directory). Null only when neither can be created.
     */
    @JvmStatic
    fun getStorageDir(context: Context): File? {
        val dir = context.getExternalFilesDir(null) ?: context.filesDir ?: return null
        if (!dir.exists() && !dir.mkdirs()) return null
        return dir
    }

    /**
     * A cache directory for temporary files (the app's external cache, else its internal cache).
     */
    @JvmStatic
    fun getCacheDirectory(context: Context): File {
        val dir = context.externalCacheDir ?: context.cacheDir
        if (!dir.exists()) dir.mkdirs()
        return dir
    }
}
