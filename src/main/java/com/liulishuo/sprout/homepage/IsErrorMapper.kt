/*
 * Maps a page type to true only for Error; null and all other values give false.
 */
package com.liulishuo.sprout.homepage

import androidx.arch.core.util.Function
import com.liulishuo.sprout.homepage.BaseViewModel.PageType

internal object IsErrorMapper : Function<PageType, Boolean> {
    override fun apply(input: PageType?): Boolean = isError(input)

    fun isError(type: PageType?): Boolean = (type == PageType.Error)
}
