/*
 * Serializable data for an expiry reminder: target URL, button title, two subtitles and a
 * trial-days threshold.
 */
package com.liulishuo.sprout.course.datasource

import com.liulishuo.sprout.jsonparse.StrictKeeppable

import kotlinx.serialization.Serializable

@Serializable
data class ExpireRemind(
    val targetUrl: String,
    val buttonTitle: String,
    val subtitleForExpired: String,
    val subtitleForNearExpired: String,
    val trialExpireDaysMeasurement: Int,
): StrictKeeppable {
}
