package com.liulishuo.sprout.aix.utils

import kotlin.math.max

/**
 * Levels at or under THRESHOLD give 0; e.g. level 40 gives (87-50)/77 ≈ 0.48.
 */
fun ByteArray.getVolume(offset: Int, length: Int): Float {
    val dB = 127 - AudioLevelCalculator.calculateLevelDb(this, offset, length)
    val res = max(dB - THRESHOLD, 0).toFloat() / (127 - THRESHOLD)
    return res
}

private const val THRESHOLD = 50
