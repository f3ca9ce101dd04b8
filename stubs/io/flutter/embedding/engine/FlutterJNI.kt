// Stand-in for the Flutter engine's FlutterJNI: the Flutter engine's native library is not served
// by any registry. Written from the app's callers (the app's loader subclass): no native code is called.
package io.flutter.embedding.engine

import android.content.Context
import android.util.Log

/** The engine's native entry points; the stand-in only logs them. */
class FlutterJNI {
    companion object {
        private const val TAG = "FlutterJNI"

        /** Starts the native engine with its shell [args]; the stand-in has no native engine. */
        @JvmStatic
        fun nativeInit(
            context: Context,
            args: Array<String>,
            bundlePath: String?,
            appStoragePath: String,
            engineCachesPath: String
        ) {
            Log.d(TAG, "nativeInit ${args.joinToString(" ")} (no native engine)")
        }

        /** Records how long initialization took, in milliseconds. */
        @JvmStatic
        fun nativeRecordStartTimestamp(initTimeMillis: Long) {
            Log.d(TAG, "start took $initTimeMillis ms")
        }
    }
}
