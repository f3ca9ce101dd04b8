/*
 * Roadmap level returned by RegisterGuideApi.getCurrentLevel; every field is declared non-null.
 */
package com.liulishuo.sprout.submitChildInfo.registerGuide.viewModel

import com.liulishuo.sprout.SPKeepable

data class CurrentLevel(
    val levelId: String,
    val level: String,
    val learningPath: Int,
    val isDefault: Boolean
) : SPKeepable
