package com.liulishuo.sprout.flutter.channels

/**
 * Tells the Flutter side about the app's session: on logout the Dart pages drop what they keep
 * of the user. One shared instance, so that UserManager can reach the attached channel.
 */
@FlutterBridge(name = "com.liulishuo.sprout.launch")
object FlutterLaunchBridge : BaseFlutterBridge() {

    /** Called by UserManager when the user logs out; a no-op while no engine is attached. */
    fun logout() {
        invokeMethod("logout")
    }
}
