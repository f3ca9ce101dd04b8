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

/** [value], or "default" when it is null or blank (the plain-call form of [String.defaultIfBlank]). */
@JvmName("defaultIfBlankOf")
fun defaultIfBlank(value: String?): String = value.defaultIfBlank()
