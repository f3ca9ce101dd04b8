/*
 * Same three nullable fields as TestA, in a separate SPKeepable data class.
 */
package com.liulishuo.sprout.submitChildInfo.registerGuide.viewModel

import com.liulishuo.sprout.SPKeepable

data class TestB(
    val buttonText: String?,
    val subButtonText: String?,
    val targetUrl: String?
) : SPKeepable
