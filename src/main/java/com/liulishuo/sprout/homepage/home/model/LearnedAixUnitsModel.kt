/*
 * Wraps a nullable LearnedUnits list, so null and empty stay distinct.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class LearnedAixUnitsModel(val learnedUnits: List<LearnedUnits>?) : SPKeepable
