// Stand-in for the Flutter engine's FlutterEngine: the Flutter engine (Dart VM, renderer) is not
// served by any registry. Written from the app's callers (plugins, platformChannel); it runs no
// Dart and renders nothing, but its messenger and plugin registry really work.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import io.flutter.plugins.videoplayer.VideoPlayerPlugin

/**
 * One engine: a messenger ([dartExecutor]), the plugins added to it ([plugins]) and its platform
 * channel. Creating it initializes the [FlutterLoader] and adds the plugins that the app's Dart
 * packages bring along (the video player), as a generated plugin registrant does.
 */
class FlutterEngine(context: Context) {

    val dartExecutor = DartExecutor()

    val platformChannel = PlatformChannel(dartExecutor)

    val plugins: PluginRegistry

    init {
        val applicationContext = context.applicationContext ?: context
        FlutterLoader.getInstance().let {
            it.startInitialization(applicationContext, FlutterLoader.Settings())
            it.ensureInitializationComplete(applicationContext, null)
        }
        plugins = PluginRegistry(this, applicationContext)
        plugins.add(VideoPlayerPlugin())
    }

    /** Detaches every plugin and drops every channel handler. */
    fun destroy() {
        plugins.removeAll()
        dartExecutor.clear()
    }
}
