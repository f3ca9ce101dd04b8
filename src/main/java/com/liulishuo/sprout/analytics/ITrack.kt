/*
 * Contract for sending lifecycle, page and action events to analytics; Track implements it and
 * routes each call by process.
 */
package com.liulishuo.sprout.analytics

import android.content.Context

 internal interface ITrack {
    fun onResume(c: Context)
    fun onPause(c: Context)
    fun trackPage(pageName: String, category: String, params: MutableMap<String, String>)
    fun trackAction(action: String, params: MutableMap<String, String>)
}
