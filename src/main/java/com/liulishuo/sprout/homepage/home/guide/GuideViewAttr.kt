/*
 * Pairs a highlighted view with its guide type and a radius that defaults to zero.
 */
package com.liulishuo.sprout.homepage.home.guide

import android.view.View
import com.liulishuo.sprout.SPKeepable

data class GuideViewAttr(
    var view: View,
    var type: GuideType,
    var radius: Float = 0F
): SPKeepable
