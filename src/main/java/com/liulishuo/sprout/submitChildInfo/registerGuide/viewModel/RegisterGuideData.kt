/*
 * Register-guide config returned by getRegisterGuideCloud; of its fields, only advertising is
 * declared nullable.
 */
package com.liulishuo.sprout.submitChildInfo.registerGuide.viewModel

import com.liulishuo.sprout.SPKeepable

data class RegisterGuideData(
    val advertising: Advertising?,
    val levels: List<Level>,
    val levelDesc: List<String>,
    val testA: TestA,
    val testB: TestB
) : SPKeepable
