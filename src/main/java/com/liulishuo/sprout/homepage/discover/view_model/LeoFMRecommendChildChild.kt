/*
 * Holds a clip's cover URL, audio URL and duration, with the duration stored as a String.
 */
package com.liulishuo.sprout.homepage.discover.view_model

import com.liulishuo.sprout.SPKeepable

data class LeoFMRecommendChildChild(
        val coverUrl: String,
        val audioClipUrl: String,
        val durationSec: String,
): SPKeepable
