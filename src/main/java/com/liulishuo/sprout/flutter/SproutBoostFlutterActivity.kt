/*
 * Hosts one Flutter page on the engine supplied by FlutterBoost. Callers build the launch intent
 * with NewEngineIntentBuilder, which carries the page url, the params wrapped in SerializableMap,
 * the background mode and the orientation. The activity reads these back through getContainerUrl,
 * getContainerUrlParams and getBackgroundMode. onCreate applies the manifest theme, window
 * transparency, status bar style and orientation, and onPrepared then creates, attaches and shows
 * a FlutterActivityAndFragmentDelegate. Later lifecycle, result, permission, intent and back
 * events are forwarded to that delegate, which stays null until onPrepared runs, so those forwards
 * do nothing before then.
 */
package com.liulishuo.sprout.flutter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.idlefish.flutterboost.FlutterBoost
import com.idlefish.flutterboost.XFlutterView
import com.idlefish.flutterboost.XPlatformPlugin
import com.idlefish.flutterboost.containers.FlutterActivityAndFragmentDelegate
import com.liulishuo.sprout.utils.StatusBarManager
import io.flutter.Log
import io.flutter.embedding.android.DrawableSplashScreen
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.android.SplashScreen
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import java.io.Serializable
import java.util.HashMap

/**
 * 基于`FlutterActivity`修改：
 * 如果背景为透明模式，设置窗口为透明色
 */
/**
 * The screen that shows a Flutter page of the shared FlutterBoost engine, built from the page
 * url and params its intent carries (see [NewEngineIntentBuilder]).
 */
open class SproutBoostFlutterActivity : BaseFlutterActivity(),
        LifecycleOwner,
        FlutterActivityAndFragmentDelegate.Host
{
    companion object {
        protected const val EXTRA_BACKGROUND_MODE = "background_mode"
        protected const val EXTRA_DART_ENTRYPOINT = "dart_entrypoint"
        protected const val EXTRA_URL = "url"
        protected const val EXTRA_PARAMS = "params";
        protected const val EXTRA_DESTROY_ENGINE_WITH_ACTIVITY = "destroy_engine_with_activity"
        /**
         * Manifest meta-data key read by switchLaunchThemeForNormalTheme.
         */
        protected const val NORMAL_THEME_META_DATA_KEY =
                "io.flutter.embedding.android.NormalTheme"

        /**
         * Manifest meta-data key read by splashScreenFromManifest.
         */
        protected const val SPLASH_SCREEN_META_DATA_KEY = "io.flutter.embedding.android.SplashScreenDrawable"
        private const val TAG = "NewBoostFlutterActivity"
        /**
         * Held as the enum name because the intent extra stores a string and getBackgroundMode
         * turns it back with valueOf.
         */
        private val DEFAULT_BACKGROUND_MODE = BackgroundMode.opaque.name
        /**
         * Read by onCreate to choose between landscape and portrait.
         */
        protected const val EXTRA_LANDSCAPE = "landscape"


        protected fun getDefaultBackgroundMode(): String {
            return DEFAULT_BACKGROUND_MODE
        }

        /**
         * @return a [NewEngineIntentBuilder] for [SproutBoostFlutterActivity].
         */
        fun createEngineIntentBuilder(): NewEngineIntentBuilder {
            // Targets this class. Subclasses pass their own class to the NewEngineIntentBuilder
            // constructor.
            return NewEngineIntentBuilder(SproutBoostFlutterActivity::class.java)
        }

        /**
         * Uses the builder defaults: opaque background, empty url and params, and the landscape
         * extra set to false, so the page opens in portrait.
         */
        fun createDefaultIntent(launchContext: Context): Intent {
            return createEngineIntentBuilder().build(launchContext)
        }
    }

    /**
     * A Builder to create a [SproutBoostFlutterActivity] [Intent].
     */
    class NewEngineIntentBuilder(private val activityClass: Class<out SproutBoostFlutterActivity>) {
        private var backgroundMode: String? = getDefaultBackgroundMode()
        private var url = ""
        /**
         * Starts as an empty map, so a built intent always carries a params extra.
         */
        private var params: Map<String, Any>? = HashMap()
        private var isLandscape = false


        fun setUrl(url: String): NewEngineIntentBuilder {
            this.url = url
            return this
        }

        fun setParams(params: Map<String, Any>?): NewEngineIntentBuilder {
            // Passing null keeps the previous map instead of clearing it.
            if (params != null) {
                this.params = params
            }
            return this
        }

        /**
         * The mode of `FlutterActivity`'s background.
         */
        fun setBackgroundMode(backgroundMode: BackgroundMode): NewEngineIntentBuilder {
            this.backgroundMode = backgroundMode.name
            return this
        }

        fun setLandscape(landscape: Boolean): NewEngineIntentBuilder {
            isLandscape = landscape
            return this
        }

        /**
         * params are wrapped because an intent extra needs a Serializable value. The map and every
         * value in it must also be serializable for the extra to be written. The destroy-engine
         * extra is always written as false.
         */
        fun build(context: Context): Intent {
            val serializableMap = SerializableMap()
            serializableMap.map = params
            return Intent(context, activityClass)
                    .putExtra(EXTRA_BACKGROUND_MODE, backgroundMode)
                    .putExtra(EXTRA_DESTROY_ENGINE_WITH_ACTIVITY, false)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_PARAMS, serializableMap)
                    .putExtra(EXTRA_LANDSCAPE, isLandscape)
        }
    }

    /**
     * Mode to describe the background opaque or background transparency.
     */
    enum class BackgroundMode {
        /**
         * Opaque background, rendered with [FlutterView.RenderMode.surface].
         */
        opaque,

        /**
         * Transparent background, rendered with [FlutterView.RenderMode.texture].
         */
        transparent
    }

    // Created on first use, which is the landscape branch of onCreate.
    private val statusBarLazy:Lazy<StatusBarManager> = lazy {
        StatusBarManager().withActivity(
            this
        )
    }

    /**
     * FlutterView 的代理
     */
    private var flutterDelegate: FlutterActivityAndFragmentDelegate? = null
    // The theme is switched before super.onCreate so it applies to the window being created. The
    // landscape extra defaults to true, so an intent without it opens in landscape with the full
    // status bar state. Intents from the builder always carry this extra.
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        switchLaunchThemeForNormalTheme()
        super.onCreate(savedInstanceState)
        configureWindowForTransparency()
        if (intent.getBooleanExtra(EXTRA_LANDSCAPE, true)) {
            applyFullscreenStatusBar()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            configureStatusBarForFullscreenFlutterExperience()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    // Engine setup and cleanup hooks are empty because the engine comes from FlutterBoost rather
    // than from this activity.
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
    override fun shouldAttachEngineToActivity(): Boolean {
        return true
    }

    /**
     * 重写此方法，替换为XFlutterView
     */
    override fun onPrepared() {
        // The delegate is stored only after its view has been set as content.
        val delegate = FlutterActivityAndFragmentDelegate(this)
        delegate.onAttach(this)
        setContentView(createFlutterView(delegate))
        flutterDelegate = delegate
    }

    // Reads a theme resource id from this activity's manifest meta-data. The value -1 marks the
    // key as absent and leaves the current theme in place.
    private fun switchLaunchThemeForNormalTheme() {
        try {
            val metaData = packageManager.getActivityInfo(
                    componentName, PackageManager.GET_META_DATA
            ).metaData
            if (metaData != null) {
                val normalThemeRID = metaData.getInt(
                        NORMAL_THEME_META_DATA_KEY, -1
                )
                if (normalThemeRID != -1) {
                    setTheme(normalThemeRID)
                }
            } else {
                Log.d(
                        TAG,
                        "Using the launch theme as normal theme."
                )
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(
                    TAG, "Could not read meta-data for FlutterActivity. Using the launch theme as normal theme."
            )
        }
    }

    // The manifest drawable is shown centred and cross-faded out over 500 milliseconds. Returns
    // null when the manifest names none.
    override fun provideSplashScreen(): SplashScreen? {
        val manifestSplashDrawable =
                splashScreenFromManifest
        return manifestSplashDrawable?.let {
            DrawableSplashScreen(
                    it,
                    ImageView.ScaleType.CENTER,
                    500L
            )
        }
    }

    // A missing activity entry also yields null. Above Lollipop the drawable is loaded with the
    // current theme.
    private val splashScreenFromManifest: Drawable?
        private get() {
            try {
                val activityInfo = packageManager.getActivityInfo(
                        componentName, PackageManager.GET_META_DATA or PackageManager.GET_ACTIVITIES
                )
                val metaData = activityInfo.metaData
                // splashScreenId is null when the activity has no splash screen drawable entry.
                val splashScreenId = if (metaData != null) metaData.getInt(SPLASH_SCREEN_META_DATA_KEY).takeIf { it != 0 } else null
                return if (splashScreenId != null) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) resources.getDrawable(
                        splashScreenId,
                        theme
                    ) else resources.getDrawable(splashScreenId)
                } else {
                    null
                }
            } catch (e: PackageManager.NameNotFoundException) {
            }
            return null
        }

    // Only transparent mode changes the window: it clears the background and allows layout beyond
    // the screen limits.
    private fun configureWindowForTransparency() {
        if (getBackgroundMode() == BackgroundMode.transparent) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
    }

    /*
     create the Flutter view through the delegate
     */
    private fun createFlutterView(delegate: FlutterActivityAndFragmentDelegate): View {
        // The delegate is called with no inflater, container or saved state. If it returns a null
        // view, the !! check below throws NullPointerException.
        val flutterView = delegate.onCreateView(
                null /* inflater */, null /* container */, null /* savedInstanceState */
        )
        flutterView!!
        return flutterView
    }

    // Used in portrait. Content is laid out under the status bar through LAYOUT_FULLSCREEN with
    // LAYOUT_STABLE, while the bar background takes the colour set here.
    private fun configureStatusBarForFullscreenFlutterExperience() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window: Window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = -0x1000000
            val decorView = window.decorView
            val options = ((View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN    ))
            decorView.systemUiVisibility = options
        }
    }


    private fun applyFullscreenStatusBar() {
        statusBarManager.setBarState(StatusBarManager.BarState.Full)
    }

    protected fun getFlutterView(): XFlutterView? {
        return flutterDelegate?.getFlutterView()
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    override fun onStart() {
        super.onStart()
        flutterDelegate?.onStart()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    override fun onResume() {
        super.onResume()
        flutterDelegate?.onResume()
    }

    override fun onPostResume() {
        super.onPostResume()
        flutterDelegate?.onPostResume()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    override fun onPause() {
        super.onPause()
        flutterDelegate?.onPause()
    }

    override fun onStop() {
        super.onStop()
        flutterDelegate?.onStop()
    }

    // super runs first, then the delegate's view and attachment are torn down.
    // cleanUpFlutterEngine above does nothing.
    override fun onDestroy() {
        super.onDestroy()
        flutterDelegate?.onDestroyView()
        flutterDelegate?.onDetach()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        flutterDelegate?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        flutterDelegate?.onNewIntent(intent)
    }

    // super.onBackPressed is not called, so back handling belongs entirely to the delegate.
    override fun onBackPressed() {
        flutterDelegate?.onBackPressed()
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        // The varargs are copied into a new Array<String> to match the delegate's parameter type,
        // and the delegate is notified before super.
        flutterDelegate?.onRequestPermissionsResult(requestCode, arrayOf(*permissions), grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onUserLeaveHint() {
        flutterDelegate?.onUserLeaveHint()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        flutterDelegate?.onTrimMemory(level)
    }

    override fun getContext(): Context {
        return this
    }

    override fun getActivity(): Activity {
        return this
    }

    // The page title is the container url, so it is an empty string when the intent has no url.
    override fun getPageTitle(): String? {
        return getContainerUrl()
    }

    override fun getFlutterShellArgs(): FlutterShellArgs {
        val args = FlutterShellArgs.fromIntent(intent)
        return args
    }

    private fun isDebuggable(): Boolean {
        return applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    override fun getRenderMode(): FlutterView.RenderMode {
        return if (getBackgroundMode() == BackgroundMode.opaque) FlutterView.RenderMode.surface else FlutterView.RenderMode.texture
    }

    override fun getTransparencyMode(): FlutterView.TransparencyMode {
        return if (getBackgroundMode() == BackgroundMode.opaque) FlutterView.TransparencyMode.opaque else FlutterView.TransparencyMode.transparent
    }

    // The extra must hold the exact name of a constant, or valueOf throws
    // IllegalArgumentException. Without the extra the mode is opaque.
    protected fun getBackgroundMode(): BackgroundMode {
        return if (intent.hasExtra(EXTRA_BACKGROUND_MODE)) {
            BackgroundMode.valueOf(
                    intent.getStringExtra(EXTRA_BACKGROUND_MODE) ?: ""
            )
        } else {
            BackgroundMode.opaque
        }
    }

    // Each instance takes the engine that FlutterBoost provides instead of creating its own.
    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        val flutterEngine =
                FlutterBoost.instance().engineProvider()
        return flutterEngine
    }

    protected fun getFlutterEngine(): FlutterEngine? {
        return flutterDelegate?.getFlutterEngine()
    }

    override fun providePlatformPlugin(flutterEngine: FlutterEngine): XPlatformPlugin? {
        return SproutBoostViewUtils.getInstance(
                flutterEngine.platformChannel
        )
    }

    // Returns an empty string when the url extra is absent or null.
    override fun getContainerUrl(): String{
        return if (intent.hasExtra(EXTRA_URL)) intent.getStringExtra(
                EXTRA_URL
        ) ?: "" else ""
    }

    // The cast requires the extra to be a SerializableMap. A missing extra gives an empty map,
    // while a wrapper whose map was never set gives null.
    override fun getContainerUrlParams(): Map<*, *>? {
        if (intent.hasExtra(EXTRA_PARAMS)) {
            return (intent.getSerializableExtra(EXTRA_PARAMS) as SerializableMap)
                    .map
        }
        return HashMap<String, Any>()
    }

    private val statusBarManager: StatusBarManager
        get() {
            return statusBarLazy.value
        }

    /**
     * A Map Object impl Serializable
     */
    class SerializableMap : Serializable {
        /**
         * Nullable so the wrapper can be created empty and filled afterwards, as build does.
         */
        var map: Map<String, Any>? = null
    }
}
