/*
 * Holds a player view's size, position and display options; only width and height must be given,
 * the rest have defaults.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.jsonparse.StrictKeeppable

data class PlayerViewConfig(
    val width: Int,
    val height: Int,
    val x: Int = 0,
    val y: Int = 0,
    val poster: String? = null,
    val showProgress: Boolean = true,
    val showControl: Boolean = false,
    val scaleMode: String = "fit",
    val backgroundColor: String = "#000000"
) : StrictKeeppable
