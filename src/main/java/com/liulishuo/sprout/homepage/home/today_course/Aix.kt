/*
 * Serializable record of an Int cannotLearnType and a nullable AixClass list.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.SPKeepable
import kotlinx.serialization.Serializable

@Serializable
data class Aix(
    val cannotLearnType: Int,
    val classes: List<AixClass>?
) : SPKeepable
