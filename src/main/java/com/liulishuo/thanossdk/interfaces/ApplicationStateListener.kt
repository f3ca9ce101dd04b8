/*
 * Declares one callback that receives whether the app is in the foreground.
 */
package com.liulishuo.thanossdk.interfaces

interface ApplicationStateListener {

    fun onForegroundChanged(inForeground: Boolean)
}
