package com.liulishuo.sprout.flutter.channels

/**
 * The file-upload channel of Flutter pages. The engine configuration registers it; nothing in the
 * app shows which methods the Dart side calls on it (photo uploads go through
 * [FlutterChoosePhotoUploadBridge]), so it answers every call with notImplemented.
 */
@FlutterBridge(name = "com.liulishuo.sprout.file_upload")
class FlutterFileUploadBridge : BaseFlutterBridge()
