/*
 * States shared by all pages: not yet loaded, or failed with a reason.
 */
package com.liulishuo.sprout.mvi

sealed class CommonPageState: PageState() {

    object Uninitialized : CommonPageState()

    data class Failed(val reason: String) : PageState()
}
