/*
 * Holds one banner entry for kotlinx.serialization; imageUrl and targetUrl must be non-null, while
 * the other fields accept null.
 */
package com.liulishuo.sprout.view.bannerview.model

import com.liulishuo.sprout.SPKeepable
import kotlinx.serialization.Serializable

@Serializable
data class BannerContent(
    val imageUrl: String,
    val largeImageUrl: String?,
    val style: Int?,
    val targetType: Int?,
    val targetUrl: String,
    val targetValue: String?,
    val weight: Int?
): SPKeepable
