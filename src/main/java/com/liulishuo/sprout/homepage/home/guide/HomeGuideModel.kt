/*
 * Wraps the list of guide entries that the repository returns as its guide.
 */
package com.liulishuo.sprout.homepage.home.guide

import com.liulishuo.sprout.SPKeepable

data class HomeGuideModel(
    val guides: List<GuideDataModel>
): SPKeepable
