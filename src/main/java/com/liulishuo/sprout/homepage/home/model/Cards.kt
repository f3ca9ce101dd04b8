/*
 * Holds one card's target link, title, description, price and images for pad and phone layouts,
 * plus optional extras.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates its serializer; only the last five fields may hold null.
 */
@Serializable
data class Cards(
    val targetUrl: String,
    val title: String,
    val contentDesc: String,
    val price: String,
    val padImageUrl: String,
    val phoneImageUrl: String,
    val historyPrice: String?,
    val style: Int?,
    val tagImageUrl: String?,
    val remarkImageUrl: String?,
    val buttonText: String?
) : SPKeepable
