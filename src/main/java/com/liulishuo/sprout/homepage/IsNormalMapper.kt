/*
 * Maps a page type to true only for Normal; null and any other value give false.
 */
package com.liulishuo.sprout.homepage

import androidx.arch.core.util.Function
import com.liulishuo.sprout.homepage.BaseViewModel.PageType

internal object IsNormalMapper : Function<PageType, Boolean> {
    override fun apply(input: PageType?): Boolean = isNormal(input)

    fun isNormal(type: PageType?): Boolean = (type == PageType.Normal)
}
