/*
 * Throwable posted for Flutter errors; @Keep preserves it through code shrinking.
 */
package com.liulishuo.sprout.flutter

import androidx.annotation.Keep

@Keep
open class FlutterError(
        msg: String
): Throwable(msg)
