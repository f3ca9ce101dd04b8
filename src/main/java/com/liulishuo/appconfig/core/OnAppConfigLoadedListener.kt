/*
 * Callback that reports whether config loading from the named source succeeded.
 */
package com.liulishuo.appconfig.core

interface OnAppConfigLoadedListener {
    fun onConfigLoaded(source: String, success: Boolean)
}
