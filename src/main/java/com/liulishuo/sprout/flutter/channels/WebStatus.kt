package com.liulishuo.sprout.flutter.channels

/**
 * What the web process reports to Flutter on the web_status event channel: a web page was
 * pushed over the Flutter page or popped off it. [value] is what the event carries.
 */
enum class WebStatus(val value: String) {
    PUSH("push"),
    POP("pop")
}
