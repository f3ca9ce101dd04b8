package com.liulishuo.sprout.flutter.channels

/**
 * Marks a bridge method that answers the Flutter method [name] on its bridge's channel.
 * [BaseFlutterBridge] finds these by reflection, so the annotation is kept at run time.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class FlutterMethod(val name: String)
