// Stand-in for FlutterBoost 1.x (its entry point): FlutterBoost is not served by any registry.
// Written from the app's callers; the obfuscated names (a, cs, oS, aaY, cNx, aaU..aaX) are the
// ones the app calls. It keeps the configuration, one stand-in FlutterEngine and the open
// containers, and routes page requests to the app's INativeRouter.
package com.idlefish.flutterboost

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.idlefish.flutterboost.containers.FlutterViewContainerManager
import com.idlefish.flutterboost.interfaces.INativeRouter
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

/**
 * One per process ([instance]). [a] sets it up with a [Platform]; the engine starts with the first
 * activity ([ConfigBuilder.cNx]) or at once, and again on demand after [boostDestroy].
 *
 * The Dart side opens and closes pages with the method calls "openPage" (url, urlParams, exts,
 * requestCode) and "closePage" (uniqueId, result, exts) on the channel "flutter_boost"; both go to
 * the app's [INativeRouter].
 */
class FlutterBoost private constructor() {

    private var platform: Platform? = null
    private var engine: FlutterEngine? = null
    private var engineAutoStarted = false
    private var activityTracker: ActivityTracker? = null
    private val containerManager = FlutterViewContainerManager()

    /** Live activities, the current one last. */
    private val activities = ArrayList<WeakReference<Activity>>()

    /**
     * Sets FlutterBoost up. A second call (a new Application, as in tests) replaces the first set-up
     * and drops its engine and containers.
     */
    fun a(platform: Platform) {
        this.platform?.let { old ->
            Log.w(TAG, "FlutterBoost set up again; dropping the previous set-up")
            activityTracker?.let { old.application.unregisterActivityLifecycleCallbacks(it) }
            engine?.destroy()
            engine = null
            containerManager.clear()
            synchronized(activities) { activities.clear() }
        }
        this.platform = platform
        engineAutoStarted = false
        activityTracker = ActivityTracker().also { platform.application.registerActivityLifecycleCallbacks(it) }
        if (platform.whenEngineStart != ConfigBuilder.cNx) {
            engineAutoStarted = true
            startEngine()
        }
    }

    /** The configuration, or null before [a]. */
    fun platform(): Platform? = platform

    fun containerManager(): FlutterViewContainerManager = containerManager

    /** The activity on top; throws IllegalStateException when no activity is alive. */
    fun currentActivity(): Activity =
        topActivity() ?: throw IllegalStateException("FlutterBoost: no activity is alive")

    /** The engine, started now if it is not running; throws IllegalStateException before [a]. */
    fun engineProvider(): FlutterEngine = engine ?: startEngine()

    /** Stops the engine: the listener hears aaX, then every plugin is detached. */
    fun boostDestroy() {
        val running = engine ?: return
        platform?.lifecycleListener?.aaX()
        running.destroy()
        engine = null
    }

    private fun startEngine(): FlutterEngine {
        engine?.let { return it }
        val platform = checkNotNull(platform) { "FlutterBoost is not set up" }
        val listener = platform.lifecycleListener
        listener?.aaU()
        val started = FlutterEngine(platform.application)
        engine = started
        MethodChannel(started.dartExecutor, CHANNEL).setMethodCallHandler { call, result ->
            onBoostCall(platform, call, result)
        }
        listener?.aaV()
        listener?.aaW()
        return started
    }

    private fun onBoostCall(platform: Platform, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "openPage" -> {
                val context: Context = topActivity() ?: platform.application
                platform.openContainer(
                    context,
                    call.argument<String>("url"),
                    call.argument<Map<String?, Any?>>("urlParams"),
                    call.argument<Int>("requestCode") ?: 0,
                    call.argument<Map<String?, Any?>>("exts")
                )
                result.success(null)
            }
            "closePage" -> {
                val record = call.argument<String>("uniqueId")?.let { containerManager.findRecordById(it) }
                platform.closeContainer(
                    record,
                    call.argument<Map<String?, Any?>>("result"),
                    call.argument<Map<String?, Any?>>("exts")
                )
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun topActivity(): Activity? = synchronized(activities) {
        activities.removeAll { it.get() == null }
        activities.lastOrNull()?.get()
    }

    private fun moveToTop(activity: Activity) {
        synchronized(activities) {
            activities.removeAll { it.get() == null || it.get() === activity }
            activities.add(WeakReference(activity))
        }
    }

    private inner class ActivityTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            moveToTop(activity)
            if (!engineAutoStarted && engine == null) {
                engineAutoStarted = true
                startEngine()
            }
        }

        override fun onActivityStarted(activity: Activity) = moveToTop(activity)

        override fun onActivityResumed(activity: Activity) = moveToTop(activity)

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            synchronized(activities) {
                activities.removeAll { it.get() == null || it.get() === activity }
            }
        }
    }

    /** Hears the engine's life: aaU before it is created, aaV once created, aaW once running, aaX before it stops. */
    interface BoostLifecycleListener {
        fun aaU()

        fun aaV()

        fun aaW()

        fun aaX()
    }

    /** Builds the [Platform] for [a]. */
    class ConfigBuilder(
        private val application: Application,
        private val router: INativeRouter
    ) {
        private var isDebug = false
        private var whenEngineStart = cNx
        private var renderMode = FlutterView.RenderMode.texture
        private var lifecycleListener: BoostLifecycleListener? = null

        /** Debug mode. */
        fun cs(isDebug: Boolean): ConfigBuilder = apply { this.isDebug = isDebug }

        /** When the engine starts: [cNx], or any other value for "at set-up". */
        fun oS(whenEngineStart: Int): ConfigBuilder = apply { this.whenEngineStart = whenEngineStart }

        fun a(renderMode: FlutterView.RenderMode): ConfigBuilder = apply { this.renderMode = renderMode }

        fun a(lifecycleListener: BoostLifecycleListener): ConfigBuilder =
            apply { this.lifecycleListener = lifecycleListener }

        /** Builds the configuration. */
        fun aaY(): Platform =
            Platform(application, router, isDebug, whenEngineStart, renderMode, lifecycleListener)

        companion object {
            /** Start the engine when the first activity is created. */
            const val cNx = 1
        }
    }

    companion object {
        private const val TAG = "FlutterBoost"
        private const val CHANNEL = "flutter_boost"

        private val sInstance = FlutterBoost()

        @JvmStatic
        fun instance(): FlutterBoost = sInstance
    }
}
