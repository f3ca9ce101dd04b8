@file:JvmName("SensorsEventHelperKt")

package com.liulishuo.sprout.sensorsdata

/**
 * A null, empty or whitespace-only string gives "default". Other strings are returned unchanged.
 */
fun String?.defaultIfBlank(): String {
    return if (this.isNullOrBlank()) "default" else this
}

/**
 * Null becomes -9999. Zero and other numbers pass through unchanged.
 */
fun Number?.numberOrDefault(): Number = this ?: -9999
