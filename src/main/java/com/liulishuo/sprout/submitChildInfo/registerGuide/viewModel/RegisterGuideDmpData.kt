/*
 * Immutable value holding a recommendation's title, image URL, and two button labels; only the
 * main button has a target URL.
 */
package com.liulishuo.sprout.submitChildInfo.registerGuide.viewModel

import com.liulishuo.sprout.SPKeepable

data class RegisterGuideDmpData(
    val recommendTitle: String,
    val recommendImageUrl: String,
    val mainButton: String,
    val mainButtonTargetUrl: String,
    val subButton: String,
    ) : SPKeepable
