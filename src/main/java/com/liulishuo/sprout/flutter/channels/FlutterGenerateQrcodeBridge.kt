package com.liulishuo.sprout.flutter.channels

/**
 * The QR-code channel of Flutter pages. The engine configuration registers it; nothing in the app
 * shows which methods the Dart side calls on it, so it answers every call with notImplemented.
 */
@FlutterBridge(name = "com.liulishuo.sprout.generate_qrcode")
class FlutterGenerateQrcodeBridge : BaseFlutterBridge()
