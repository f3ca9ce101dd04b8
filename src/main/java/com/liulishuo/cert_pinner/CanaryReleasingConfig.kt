/*
 * Per-feature rollout thresholds; a null one makes its check return false.
 */
package com.liulishuo.cert_pinner

import androidx.annotation.Keep

@Keep
internal data class CanaryReleasingConfig(val android: Double?, val bypassSSL: Double?)
