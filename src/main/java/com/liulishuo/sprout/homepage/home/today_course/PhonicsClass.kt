/*
 * Serializable entry holding an integer classType and three nullable parts: an Episode, an
 * Assessment and a Playground.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.SPKeepable
import kotlinx.serialization.Serializable

@Serializable
data class PhonicsClass(
    val classType: Int,
    val episode: Episode?,
    val assessment: Assessment?,
    val playground: Playground?,
): SPKeepable
