/*
 * Video mode that shows the given user type's video inline, with no position or size.
 */
package com.liulishuo.sprout.live

data class InlineVideoMode(
    val userType: UserType
) : VideoMode()
