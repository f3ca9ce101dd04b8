/*
 * Holds a video's category tag lists, and each list may be null as well as empty.
 */
package com.liulishuo.sprout.homepage.discover.view_model

import com.liulishuo.sprout.SPKeepable

data class MoldovaCategory(
        val ageRange: List<String>?,
        val difficulty: List<String>?,
        val scene: List<String>?,
        val theme: List<String>?
) : SPKeepable
