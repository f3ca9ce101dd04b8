/*
 * Holds a Flutter channel error's code, message and optional details; toString joins all three on
 * one line.
 */
package com.liulishuo.sprout.flutter.channels

import com.liulishuo.sprout.SPKeepable

data class FlutterChannelError(
    val code: String,
    val message: String,
    val details: Any?
) : SPKeepable {
    override fun toString(): String {
        return "code:$code message:$message detail:$details"
    }
}
