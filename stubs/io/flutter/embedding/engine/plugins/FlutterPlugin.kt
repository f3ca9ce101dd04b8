// Stand-in for the Flutter engine's FlutterPlugin: the Flutter engine is not served by any
// registry. Written from the app's callers (binding.applicationContext, binding.binaryMessenger).
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger

/** A plugin added to a [FlutterEngine] through its [PluginRegistry]. */
interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /** What a plugin gets from the engine it is attached to. */
    class FlutterPluginBinding(
        val applicationContext: Context,
        val flutterEngine: FlutterEngine,
        val binaryMessenger: BinaryMessenger
    )
}
