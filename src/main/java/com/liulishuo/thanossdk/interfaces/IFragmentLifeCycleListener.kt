/*
 * Fragment lifecycle callbacks, each given the fragment, a timestamp and a nullable page name.
 * Visibility and hidden-state changes arrive through separate callbacks with their own Boolean
 * flag. All methods have default bodies, so implementers override only what they need.
 */
package com.liulishuo.thanossdk.interfaces

import android.view.View

interface IFragmentLifeCycleListener {

    /**
     * The fragment is typed as Any, so these callbacks are not tied to any particular Fragment
     * class, and implementations must cast it themselves. The default returns the given view
     * unchanged, so an override can return a different or wrapped view.
     */
    fun onCreateFragmentView(
        fragment: Any,
        timestamp: Long,
        pageName: String?,
        view: View?,
    ): View? {
        return view
    }

    fun onFragmentStarted(
        fragment: Any,
        timestamp: Long,
        pageName: String?,
    ) {
    }

    fun onFragmentVisibilityChanged(
        fragment: Any,
        timestamp: Long,
        pageName: String?,
        visible: Boolean,
    ) {
    }

    fun onFragmentStopped(
        fragment: Any,
        timestamp: Long,
        pageName: String?,
    ) {
    }

    fun onFragmentHiddenChanged(
        fragment: Any,
        timestamp: Long,
        pageName: String?,
        hidden: Boolean,
    ) {
    }

    fun onFragmentResumed(
        fragment: Any,
        timestamp: Long,
        pageName: String?,
    ) {
    }

    fun onFragmentPaused(
        fragment: Any,
        timestamp: Long,
        pageName: String?,
    ) {
    }

    fun onFragmentDestroyed(
        fragment: Any,
        timestamp: Long,
        pageName: String?,
    ) {
    }
}
