/*
 * Canary release setting holding one nullable Android value, kept intact by @Keep.
 */
package com.liulishuo.cdn_ha

import androidx.annotation.Keep

@Keep
data class CanaryReleaseConfig(
  val android: Double?
)
