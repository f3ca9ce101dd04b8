/*
 * Runs a block and returns its value as Right, or any thrown Throwable as a Left UNKNOWN error
 * whose details hold its toString.
 */
@file:JvmName("SproutFlutterPluginKt")

package com.liulishuo.sprout.flutter.channels

import com.liulishuo.russell.internal.Either

fun <R> toEither(block: () -> R): Either<FlutterChannelError, R> {
  try {
    return Either.right(block())
  } catch (e: Throwable) {
    e.printStackTrace()
    return Either.left(FlutterChannelError(FlutterErrorCode.UNKNOWN.code, e.message
            ?: "", e.toString()))
  }
}
