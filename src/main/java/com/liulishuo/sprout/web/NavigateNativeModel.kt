/*
 * Mutable holder of success, url and error strings, where closeWebview is false unless it is
 * given.
 */
package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

data class NavigateNativeModel(
        var success: String,
        var url: String,
        var error: String,
        var closeWebview: Boolean = false): SPKeepable {
}
