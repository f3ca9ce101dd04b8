// Stand-in for FlutterBoost 1.x's FlutterActivityAndFragmentDelegate: FlutterBoost and the Flutter
// engine are not served by any registry. Written from the app's callers (the app's Flutter page activity
// is its Host and forwards its lifecycle here).
package com.idlefish.flutterboost.containers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.idlefish.flutterboost.FlutterBoost
import com.idlefish.flutterboost.XFlutterView
import com.idlefish.flutterboost.XPlatformPlugin
import com.idlefish.flutterboost.interfaces.IFlutterViewContainer
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.android.SplashScreen
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs

/**
 * Does the Flutter side of a container screen: gets the engine from the [Host], builds the
 * [XFlutterView], records the container with FlutterBoost and reports its life there. Closing
 * (back, or the app's router calling [p]) finishes the host activity.
 */
class FlutterActivityAndFragmentDelegate(private val host: Host) : IFlutterViewContainer {

    private var flutterEngine: FlutterEngine? = null
    private var isEngineOwned = false
    private var flutterView: XFlutterView? = null
    private var platformPlugin: XPlatformPlugin? = null
    private var record: ContainerRecord? = null

    /** What the screen hosting a Flutter page provides. */
    interface Host {
        fun getContext(): Context

        fun getActivity(): Activity

        fun getFlutterShellArgs(): FlutterShellArgs

        fun getRenderMode(): FlutterView.RenderMode

        fun getTransparencyMode(): FlutterView.TransparencyMode

        /** The engine to show; null makes the delegate create one of its own. */
        fun provideFlutterEngine(context: Context): FlutterEngine?

        fun providePlatformPlugin(flutterEngine: FlutterEngine): XPlatformPlugin?

        fun configureFlutterEngine(flutterEngine: FlutterEngine)

        fun cleanUpFlutterEngine(flutterEngine: FlutterEngine)

        fun shouldAttachEngineToActivity(): Boolean

        fun provideSplashScreen(): SplashScreen?

        fun getContainerUrl(): String

        fun getContainerUrlParams(): Map<*, *>?
    }

    fun getFlutterEngine(): FlutterEngine? = flutterEngine

    fun getFlutterView(): XFlutterView? = flutterView

    /** Gets the engine and records this container with FlutterBoost. */
    fun onAttach(context: Context) {
        val engine = host.provideFlutterEngine(host.getContext())
            ?: FlutterEngine(context).also { isEngineOwned = true }
        flutterEngine = engine
        platformPlugin = host.providePlatformPlugin(engine)
        if (host.shouldAttachEngineToActivity()) {
            platformPlugin?.attachToActivity(host.getActivity())
        }
        host.configureFlutterEngine(engine)
        record = FlutterBoost.instance().containerManager().recordContainer(this)
    }

    /** Builds the page's view, with the host's splash screen over it until the page is shown. */
    fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = host.getActivity()
        val view = XFlutterView(activity, host.getRenderMode(), host.getTransparencyMode())
        flutterEngine?.let { view.attachToFlutterEngine(it) }
        flutterView = view

        val splashScreen = host.provideSplashScreen() ?: return view
        val splashView = splashScreen.createSplashView(activity, savedInstanceState) ?: return view
        val root = FrameLayout(activity)
        root.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        root.addView(splashView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // The stand-in engine draws no frames: the page counts as shown once the view is attached.
        root.post { splashScreen.transitionToFlutter(Runnable { root.removeView(splashView) }) }
        return root
    }

    fun onStart() {}

    fun onResume() {
        record?.onAppear()
        if (host.shouldAttachEngineToActivity()) {
            platformPlugin?.attachToActivity(host.getActivity())
        }
    }

    fun onPostResume() {}

    fun onPause() {
        record?.onDisappear()
    }

    fun onStop() {}

    fun onDestroyView() {
        flutterView?.detachFromFlutterEngine()
    }

    /** Ends the container's record and lets go of the engine (destroying it if it is its own). */
    fun onDetach() {
        record?.onDestroy()
        record = null
        platformPlugin?.detachActivity(host.getActivity())
        flutterEngine?.let { engine ->
            host.cleanUpFlutterEngine(engine)
            if (isEngineOwned) {
                engine.destroy()
            }
        }
        flutterEngine = null
    }

    /** The stand-in engine has no activity-aware plugins to hand results to. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun onNewIntent(intent: Intent) {}

    /** Back closes the page through the app's router, as the Dart side would. */
    fun onBackPressed() {
        val platform = FlutterBoost.instance().platform()
        val current = record
        if (platform != null && current != null) {
            platform.closeContainer(current, null, null)
        } else {
            p(null)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}

    fun onUserLeaveHint() {}

    fun onTrimMemory(level: Int) {}

    override fun abm(): String = host.getContainerUrl()

    /** Finishes the host activity; the stand-in hands no result back. */
    override fun p(result: Map<String?, Any?>?) {
        host.getActivity().finish()
    }
}
