// Stand-in for the Flutter engine's io.flutter.Log: the Flutter engine is not served by any
// registry. Written from the app's callers (setLogLevel, d, e); hands on to android.util.Log.
package io.flutter

/** The engine's log, filtered by a minimum level ([android.util.Log.VERBOSE] .. ASSERT). */
object Log {
    @Volatile
    private var logLevel = android.util.Log.DEBUG

    /** Drops messages below [level], e.g. 2 = VERBOSE logs everything. */
    @JvmStatic
    fun setLogLevel(level: Int) {
        logLevel = level
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        if (logLevel <= android.util.Log.DEBUG) android.util.Log.d(tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String) {
        if (logLevel <= android.util.Log.ERROR) android.util.Log.e(tag, message)
    }
}
