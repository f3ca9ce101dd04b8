/*
 * Holds a song's age ranges and tags as lists of strings.
 */
package com.liulishuo.sprout.homepage.discover.view_model

import com.liulishuo.sprout.SPKeepable

data class DailySongCategory(
    val ageRange: List<String>,
    val tag: List<String>
) : SPKeepable
