/*
 * Groups nullable button labels and a target URL into one SPKeepable data class.
 */
package com.liulishuo.sprout.submitChildInfo.registerGuide.viewModel

import com.liulishuo.sprout.SPKeepable

data class TestA(
    val buttonText: String?,
    val subButtonText: String?,
    val targetUrl: String?
) : SPKeepable
