package com.liulishuo.sprout.speakpen

/**
 * A failed network configuration of the pen, keeping the device SDK's error code and message so
 * that the connect flow can tell the failures apart. The no-argument form is a success that
 * carried no result.
 */
class ConfigureException(
    val code: Int = -1,
    message: String? = null
) : Exception(message ?: "speak pen configuration failed (code $code)")
