// Stand-in for FlutterBoost 1.x's XFlutterView: FlutterBoost and the Flutter engine are not served
// by any registry. Written from the app's callers; it renders nothing.
package com.idlefish.flutterboost

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine

/**
 * The view a Flutter page is drawn into. The stand-in engine draws no frames, so the view stays
 * empty (transparent in [FlutterView.TransparencyMode.transparent]).
 */
class XFlutterView(
    context: Context,
    val renderMode: FlutterView.RenderMode,
    val transparencyMode: FlutterView.TransparencyMode
) : FrameLayout(context) {

    /** The engine this view shows, between [attachToFlutterEngine] and [detachFromFlutterEngine]. */
    var attachedFlutterEngine: FlutterEngine? = null
        private set

    init {
        if (transparencyMode == FlutterView.TransparencyMode.transparent) {
            setBackgroundColor(Color.TRANSPARENT)
        }
    }

    fun attachToFlutterEngine(flutterEngine: FlutterEngine) {
        attachedFlutterEngine = flutterEngine
    }

    fun detachFromFlutterEngine() {
        attachedFlutterEngine = null
    }
}
