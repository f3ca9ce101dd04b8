/*
 * Video mode that places one user type's video in a floating rectangle given by position and size.
 */
package com.liulishuo.sprout.live

data class FloatVideoMode(
    val userType: UserType,
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int
) : VideoMode()
