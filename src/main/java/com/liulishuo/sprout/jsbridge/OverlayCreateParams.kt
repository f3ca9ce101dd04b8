package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.jsonparse.StrictKeeppable

// Width and height default to -2, the value of ViewGroup.LayoutParams.WRAP_CONTENT
data class OverlayCreateParams(
    val width: Double = -2.0,
    val height: Double = -2.0,
    val image: String,
    val position: PositionParams
) : StrictKeeppable
