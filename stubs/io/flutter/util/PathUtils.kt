// Stand-in for the Flutter engine's PathUtils: the Flutter engine is not served by any registry.
// Written from the app's callers (the app's loader subclass).
package io.flutter.util

import android.content.Context

/** The app directories the engine uses. */
object PathUtils {
    /** The app's private files directory. */
    @JvmStatic
    fun getFilesDir(applicationContext: Context): String = applicationContext.filesDir.path

    /** The app's code cache directory, or its cache directory where there is none. */
    @JvmStatic
    fun getCacheDirectory(applicationContext: Context): String =
        (applicationContext.codeCacheDir ?: applicationContext.cacheDir).path
}
