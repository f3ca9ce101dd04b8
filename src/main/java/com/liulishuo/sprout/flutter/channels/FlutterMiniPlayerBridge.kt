package com.liulishuo.sprout.flutter.channels

/**
 * The channel of the mini music player on Flutter pages. The engine configuration registers it;
 * nothing in the app shows which methods the Dart side calls on it, so it opens its channel and
 * answers every call with notImplemented.
 */
@FlutterBridge(name = "com.liulishuo.sprout.mini_player")
class FlutterMiniPlayerBridge : BaseFlutterBridge()
