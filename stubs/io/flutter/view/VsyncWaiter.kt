// Stand-in for the Flutter engine's VsyncWaiter: the Flutter engine is not served by any registry.
// Written from the app's callers (VsyncWaiter.getInstance(windowManager).init()).
package io.flutter.view

import android.view.WindowManager

/**
 * Hands the display's frame timing to the engine. The stand-in engine renders no frames, so
 * [init] only reads the refresh rate.
 */
class VsyncWaiter private constructor(private val windowManager: WindowManager) {

    /** Nanoseconds per display frame, known after [init]. */
    @Volatile
    var refreshPeriodNanos: Long = DEFAULT_REFRESH_PERIOD_NANOS
        private set

    @Suppress("DEPRECATION")
    fun init() {
        val fps = windowManager.defaultDisplay?.refreshRate ?: 0f
        refreshPeriodNanos = if (fps > 0f) (1_000_000_000.0 / fps).toLong() else DEFAULT_REFRESH_PERIOD_NANOS
    }

    companion object {
        private const val DEFAULT_REFRESH_PERIOD_NANOS = 1_000_000_000L / 60

        private var instance: VsyncWaiter? = null

        @JvmStatic
        @Synchronized
        fun getInstance(windowManager: WindowManager): VsyncWaiter =
            instance ?: VsyncWaiter(windowManager).also { instance = it }
    }
}
