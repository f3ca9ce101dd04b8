/*
 * Holds one guide entry's numeric type, text, button title, duration and target link.
 */
package com.liulishuo.sprout.homepage.home.guide

import com.liulishuo.sprout.SPKeepable

data class GuideDataModel(
    val type: Int,
    val text: String,
    val btnTitle: String,
    val duration: String,
    val targetUrl: String
): SPKeepable
