// Stand-in for FlutterBoost 1.x's XPlatformPlugin: FlutterBoost and the Flutter engine are not
// served by any registry. Written from the app's callers (new XPlatformPlugin(platformChannel)).
package com.idlefish.flutterboost

import android.app.Activity
import io.flutter.embedding.engine.systemchannels.PlatformChannel

/**
 * Serves the engine's platform channel for the activity that currently shows Flutter. The
 * stand-in engine sends no platform requests, so it only keeps track of that activity.
 */
class XPlatformPlugin(val platformChannel: PlatformChannel) {

    /** The activity the plugin works for, or null. */
    @Volatile
    var activity: Activity? = null
        private set

    fun attachToActivity(activity: Activity) {
        this.activity = activity
    }

    /** Forgets [activity] if it is the attached one. */
    fun detachActivity(activity: Activity) {
        if (this.activity === activity) {
            this.activity = null
        }
    }
}
