/*
 * Returns t when it is non-null; otherwise it calls def, only in that case, and returns its
 * result.
 */
package com.liulishuo.sprout.homepage

inline fun <T : Any> valueOrDefault(t: T?, def: () -> T): T {
    return t ?: def()
}
