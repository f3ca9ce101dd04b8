// Stand-in for the video_player Flutter plugin: it is not served by any registry. Written from the
// app's callers (plugins.get(VideoPlayerPlugin::class.java), setUseLingoPlayer).
package io.flutter.plugins.videoplayer

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * Plays videos for Flutter pages. The stand-in engine renders no Flutter pages, so there is no
 * video texture to play into; it keeps the player choice the app makes.
 */
class VideoPlayerPlugin : FlutterPlugin {

    /** Whether the app asked for its own player instead of the default one. */
    @Volatile
    private var appPlayer = false

    fun setUseLingoPlayer(use: Boolean) {
        appPlayer = use
    }

    fun usesAppPlayer(): Boolean = appPlayer

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}
