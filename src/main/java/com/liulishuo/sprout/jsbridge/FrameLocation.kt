/*
 * An immutable frame position and size: top, left, width and height.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.SPKeepable

data class FrameLocation(val top: Int, val left: Int, val width: Int, val height: Int): SPKeepable
