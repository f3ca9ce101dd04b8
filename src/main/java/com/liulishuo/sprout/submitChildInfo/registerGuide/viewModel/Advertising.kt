/*
 * Nullable button texts and target URL for an advertising block.
 */
package com.liulishuo.sprout.submitChildInfo.registerGuide.viewModel

import com.liulishuo.sprout.SPKeepable

data class Advertising(
    val buttonText: String?,
    val subButtonText: String?,
    val targetUrl: String?
) : SPKeepable
