/*
 * Root holding a nullable RawCDNConfig list; @Keep guards it against code shrinking.
 */
package com.liulishuo.cdn_ha

import androidx.annotation.Keep

@Keep
data class RawDataRoot(
    val config: List<RawCDNConfig>?
)
