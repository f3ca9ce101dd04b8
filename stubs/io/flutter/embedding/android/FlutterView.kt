// Stand-in for the Flutter engine's FlutterView: the Flutter engine is not served by any registry.
// Written from the app's callers, which only use its RenderMode and TransparencyMode.
package io.flutter.embedding.android

/**
 * The engine's own view is not used by the app (FlutterBoost's XFlutterView hosts its pages);
 * only the mode enums are.
 */
class FlutterView private constructor() {

    /** How the engine draws: into a SurfaceView, or into a TextureView that can be translucent. */
    enum class RenderMode {
        surface,
        texture
    }

    /** Whether the Flutter content may show what is behind it. */
    enum class TransparencyMode {
        opaque,
        transparent
    }
}
