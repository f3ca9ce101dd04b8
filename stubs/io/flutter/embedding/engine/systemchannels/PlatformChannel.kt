// Stand-in for the Flutter engine's PlatformChannel: the Flutter engine is not served by any
// registry. Written from the app's callers (flutterEngine.platformChannel into XPlatformPlugin).
package io.flutter.embedding.engine.systemchannels

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel

/**
 * The engine's system channel "flutter/platform", on which the Dart side asks the platform for
 * system UI work. The stand-in engine runs no Dart, so nothing calls it unless a test does.
 */
class PlatformChannel(dartExecutor: DartExecutor) {
    val channel = MethodChannel(dartExecutor, "flutter/platform")
}
