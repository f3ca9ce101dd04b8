/*
 * Integer width and height of a canvas, in units not fixed here.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.SPKeepable

data class CanvasSize(val width: Int, val height: Int): SPKeepable
