// Stand-in for the Flutter engine's SplashScreen: the Flutter engine is not served by any
// registry. Written from the app's callers (provideSplashScreen returns one).
package io.flutter.embedding.android

import android.content.Context
import android.os.Bundle
import android.view.View

/** A view shown over a Flutter page until the page is ready. */
interface SplashScreen {
    fun createSplashView(context: Context, savedInstanceState: Bundle?): View?

    /** Hides the splash view, then runs [onTransitionComplete]. */
    fun transitionToFlutter(onTransitionComplete: Runnable)
}
