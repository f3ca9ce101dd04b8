/*
 * Maps a page type to true only for Empty; null and all other values give false.
 */
package com.liulishuo.sprout.homepage

import androidx.arch.core.util.Function
import com.liulishuo.sprout.homepage.BaseViewModel.PageType

internal object IsEmptyMapper : Function<PageType, Boolean> {
    override fun apply(input: PageType?): Boolean = isEmpty(input)

    fun isEmpty(type: PageType?): Boolean = (type == PageType.Empty)
}
