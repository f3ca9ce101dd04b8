// Stand-in for the Flutter engine's DrawableSplashScreen: the Flutter engine is not served by any
// registry. Written from the app's callers (DrawableSplashScreen(drawable, scaleType, 500L)).
package io.flutter.embedding.android

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView

/** A splash screen that shows [drawable] and fades out over [crossfadeDurationInMillis]. */
class DrawableSplashScreen @JvmOverloads constructor(
    private val drawable: Drawable,
    private val scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_XY,
    private val crossfadeDurationInMillis: Long = 500L
) : SplashScreen {

    private var splashView: ImageView? = null

    override fun createSplashView(context: Context, savedInstanceState: Bundle?): View =
        ImageView(context).also {
            it.setImageDrawable(drawable)
            it.scaleType = scaleType
            splashView = it
        }

    override fun transitionToFlutter(onTransitionComplete: Runnable) {
        val view = splashView
        if (view == null) {
            onTransitionComplete.run()
            return
        }
        view.animate()
            .alpha(0f)
            .setDuration(crossfadeDurationInMillis)
            .withEndAction(onTransitionComplete)
            .start()
    }
}
