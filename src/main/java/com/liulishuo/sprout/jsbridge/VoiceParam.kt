/*
 * Holds one voice result passed over the bridge: score, timing and audio path.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.SPKeepable

data class VoiceParam(
    val score: Int,
    val startAt: Double,
    val duration: Double,
    val audioFilePath: String
) : SPKeepable
