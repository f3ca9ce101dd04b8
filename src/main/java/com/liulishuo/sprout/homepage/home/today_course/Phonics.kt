/*
 * Serializable holder pairing an integer cannotLearnType with a nullable list of PhonicsClass
 * entries.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.SPKeepable
import kotlinx.serialization.Serializable

@Serializable
data class Phonics(
    val cannotLearnType: Int,
    val classes: List<PhonicsClass>?,
): SPKeepable
