// Stand-in for the Flutter engine's FlutterLoader: the Flutter engine is not served by any
// registry. Written from the app's callers: the app's loader subclass overrides it and reaches the private
// state below by reflection ("instance", "settings", "initialized", "resourceExtractor",
// "initConfig", "initResources"), so those names must stay as they are.
package io.flutter.embedding.engine.loader

import android.content.Context
import android.util.Log

/**
 * Prepares the engine before its first use: [startInitialization] then
 * [ensureInitializationComplete]. The stand-in loads no native library and extracts no assets,
 * so both succeed at once; one instance per process ([getInstance]).
 */
open class FlutterLoader {

    private var settings: Settings? = null

    private var initialized = false

    /** The engine's asset extractor; the stand-in has no assets to extract, so it stays null. */
    @Suppress("unused")
    private var resourceExtractor: Any? = null

    /** Starts initialization; later calls do nothing. */
    open fun startInitialization(applicationContext: Context, settings: Settings) {
        if (this.settings != null) {
            return
        }
        this.settings = settings
        initConfig(applicationContext)
        initResources(applicationContext)
    }

    /**
     * Completes initialization. [args] are the engine's shell arguments, unused by the stand-in.
     * Throws IllegalStateException before [startInitialization].
     */
    open fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {
        if (initialized) {
            return
        }
        checkNotNull(settings) { "ensureInitializationComplete must be called after startInitialization" }
        initialized = true
        Log.d(TAG, "initialized (stand-in engine, no native library)")
    }

    /** Reads the engine configuration of the app; the stand-in engine has none. */
    private fun initConfig(applicationContext: Context) {
        Log.d(TAG, "initConfig ${applicationContext.packageName}")
    }

    /** Starts extracting the engine's assets; the stand-in engine has none. */
    private fun initResources(applicationContext: Context) {
        Log.d(TAG, "initResources ${applicationContext.packageName}")
    }

    /** Initialization settings. */
    class Settings {
        var logTag: String? = null
    }

    companion object {
        private const val TAG = "FlutterLoader"

        private var instance: FlutterLoader? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FlutterLoader = instance ?: FlutterLoader().also { instance = it }
    }
}
