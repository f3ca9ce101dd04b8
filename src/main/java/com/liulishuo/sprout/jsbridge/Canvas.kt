/*
 * Data holder pairing a canvas with its CanvasSize dimensions.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.SPKeepable

data class Canvas(val size: CanvasSize): SPKeepable
