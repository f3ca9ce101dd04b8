/*
 * Marks a bridge class with its channel name and optional event name; runtime retention lets these
 * values be read by reflection while the app runs.
 */
package com.liulishuo.sprout.flutter.channels

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class FlutterBridge(
    val eventName: String = "", // 事件名称，如果有一些事件会发送给Flutter，就是这个event的名字
    val name: String = "" // 用于Flutter与原生交流的通道名称
)
