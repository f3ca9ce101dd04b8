/*
 * Turns a buffer range's level into a volume fraction that stays zero until MAX_LEVEL minus the
 * level exceeds 50.
 */
package com.liulishuo.sprout.aix.utils

import kotlin.math.max

fun ByteArray.getVolume(offset: Int, length: Int): Float {
    val dB = AudioLevelCalculator.MAX_LEVEL - AudioLevelCalculator.calculateLevelDb(this, offset, length)
    return max(dB - THRESHOLD, 0).toFloat() / (AudioLevelCalculator.MAX_LEVEL - THRESHOLD)
}

private const val THRESHOLD = 50
