/*
 * One level's id and texts, plus a nullable list of Modules, each holding Units.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class LearnedUnits(
        val levelId: String,
        val level: String,
        val levelDes: String,
        val modules: List<Modules>?
): SPKeepable
