/*
 * Wraps a nullable LearnedClasses list, so null and empty stay distinct.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class LearnedAixClassesModel(
    val learnedClasses: List<LearnedClasses>?
) : SPKeepable
