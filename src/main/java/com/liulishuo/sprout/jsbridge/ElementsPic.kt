/*
 * Describes a picture element's type, content, frame, radius and alignment; only filePath is
 * mutable.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.SPKeepable

data class ElementsPic(
    val type: String,
    val content: String?,
    var filePath: String?,
    val frame: FrameLocation,
    val radius: Int?,
    val align: String?
) : SPKeepable
