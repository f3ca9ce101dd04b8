/*
 * Hooks that let page monitoring replace or wrap an activity's content view.
 */
package com.liulishuo.thanos.performance

import android.app.Activity
import android.view.View

interface PageHookInterface {

    fun onSetContentView(activity: Activity, clientView: View): View

    fun onSetContentView(activity: Activity, layoutId: Int): Boolean
}
