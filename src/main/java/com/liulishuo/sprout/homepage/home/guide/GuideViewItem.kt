/*
 * Combines a guide entry and its resolved type with optional target and hint views.
 */
package com.liulishuo.sprout.homepage.home.guide

import android.view.View
import com.liulishuo.sprout.SPKeepable

data class GuideViewItem(
    var guideDataModel: GuideDataModel,
    var type: GuideType,
    var guideViewAttr: GuideViewAttr? = null,
    var hintView: View? = null

): SPKeepable
