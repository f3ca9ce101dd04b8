/*
 * Carries one integer mode, with MODE_NEGATIVE defined as zero.
 */
package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

data class VibrateModel(
        val mode: Int
) : SPKeepable {
    companion object {
        const val MODE_NEGATIVE: Int = 0
    }

}
