/*
 * Wraps the list of banner entries read from the carousels field.
 */
package com.liulishuo.sprout.view.bannerview.model

import com.liulishuo.sprout.SPKeepable
import kotlinx.serialization.Serializable

@Serializable
data class BannerData(
    val carousels: List<BannerContent>
): SPKeepable
