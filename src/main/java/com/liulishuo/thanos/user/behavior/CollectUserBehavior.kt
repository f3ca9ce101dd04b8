/*
 * Acts as the hub for user-behavior collection. register hooks this object into activity and
 * fragment lifecycle callbacks and application state, then lets CollectPageEvent and
 * CollectActionEvent add themselves as listeners. Lifecycle callbacks become appear and disappear
 * calls that are fanned out to the listeners in the order they were added. Foreground changes go
 * to CollectAppStateEvent. Several fields are shared across callbacks. lastActivityName is the
 * most recently started activity and serves as the activity for fragment events.
 * currentActivityName and currentFragmentName hold the last page left, which is passed as the
 * source. hasFragment decides whether the fragment source survives an activity stop.
 */
package com.liulishuo.thanos.user.behavior

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import com.liulishuo.sprout.R
import com.liulishuo.thanossdk.ThanosActivityLifeCycle
import com.liulishuo.thanossdk.ThanosFragmentLifeCycle
import com.liulishuo.thanossdk.api.getApi
import com.liulishuo.thanossdk.interfaces.ApplicationStateListener
import com.liulishuo.thanossdk.interfaces.IActivityLifeCycleListener
import com.liulishuo.thanossdk.interfaces.IFragmentLifeCycleListener
import com.liulishuo.thanossdk.interfaces.IRegister
import com.liulishuo.thanossdk.utils.ControlFeatureStateUtils

internal object CollectUserBehavior : ApplicationStateListener,
    IActivityLifeCycleListener, IFragmentLifeCycleListener, IRegister {

    const val TAG = "CollectUserBehavior"

    /**
     * Each addListener call appends an entry, so calling register twice would deliver every event
     * twice.
     */
    private val listeners: ArrayList<UserBehaviorInterface> = arrayListOf()
    private var currentActivityName: String? = null
    private var currentFragmentName: String? = null
    private var lastActivityName: String? = null
    private var hasFragment = false

    override fun register() {
        ThanosActivityLifeCycle.addListener(this)
        ThanosFragmentLifeCycle.addListener(this)
        getApi().registerApplicationStateListener(this)
        CollectPageEvent.register()
        CollectActionEvent.register()
    }

    override fun onCreateFragmentView(fragment: Any, timestamp: Long, pageId: String?, view: View?): View? {
        // Tagging the fragment's view with the fragment and its page id lets them be found from
        // the view itself. A null view is returned untouched.
        view?.setTag(R.id.thanos_tag_key_fragment, fragment)
        view?.setTag(R.id.thanos_tag_key_page_id, pageId)
        return view
    }

    override fun onFragmentDestroyed(fragment: Any, timestamp: Long, pageId: String?) {
        if (fragment is Fragment) {
            // Only a fragment that is not hidden and has a true userVisibleHint reports disappear.
            // Setting hasFragment keeps currentFragmentName through the next onActivityStopped.
            if (!fragment.isHidden && fragment.userVisibleHint) {
                dispatchDisappear(timestamp, lastActivityName, pageId, currentActivityName, currentFragmentName)
                hasFragment = true
            }
        }
    }

    override fun onFragmentPaused(fragment: Any, timestamp: Long, pageId: String?) {
        if (fragment is Fragment) {
            if (!fragment.isHidden && fragment.userVisibleHint) {
                dispatchDisappear(timestamp, lastActivityName, pageId, currentActivityName, currentFragmentName)
                // The paused fragment becomes the source fragment for whatever page appears next.
                currentFragmentName = pageId
            }
        }
    }

    /**
     * Ignored unless the fragment is resumed. Being shown dispatches appear; being hidden
     * dispatches disappear, and the fragment becomes the source.
     */
    override fun onFragmentHiddenChanged(fragment: Any, timestamp: Long, pageId: String?, hidden: Boolean) {
        if (fragment is Fragment && fragment.isResumed) {
            if (!hidden) {
                dispatchAppear(timestamp, lastActivityName, pageId, currentActivityName, currentFragmentName)
            } else {
                dispatchDisappear(timestamp, lastActivityName, pageId, currentActivityName, currentFragmentName)
                currentFragmentName = pageId
            }
        }
    }

    override fun onFragmentVisibilityChanged(fragment: Any, timestamp: Long, pageId: String?, isVisible: Boolean) {
        if (fragment is Fragment) {
            // The fragment source is cleared before dispatch, so visibility events carry only the
            // source activity.
            currentFragmentName = null
            if (isVisible) {
                dispatchAppear(timestamp, lastActivityName, pageId, currentActivityName, currentFragmentName)
            } else {
                dispatchDisappear(timestamp, lastActivityName, pageId, currentActivityName, currentFragmentName)
            }
        }
    }

    override fun onActivityStarted(
        activity: Activity,
        timestamp: Long,
        activityName: String?
    ) {
        // The source is the activity last passed to onActivityStopped. The started activity is
        // recorded only after the dispatch, so this event does not report it as its own source.
        dispatchAppear(timestamp, activityName, null, currentActivityName, currentFragmentName)
        lastActivityName = activityName
    }

    override fun onActivityStopped(activity: Activity, timestamp: Long, activityName: String?) {
        dispatchDisappear(timestamp, activityName, null, currentActivityName, currentFragmentName)
        // For example, stopping "Main" with no visible fragment destroyed since the last stop sets
        // the source to "Main" and the fragment source to null. The flag is reset on every stop,
        // so it covers only one cycle.
        currentActivityName = activityName
        if (!hasFragment) currentFragmentName = null
        hasFragment = false
    }

    override fun onForegroundChanged(isForeground: Boolean) {
        if (!ControlFeatureStateUtils.isClientAppStateEventEnabled()) return
        if (isForeground) {
            CollectAppStateEvent.reportAppForeground()
        } else {
            CollectAppStateEvent.reportAppBackground()
        }
    }

    private fun dispatchAppear(timestamp: Long, activity: String?, fragment: String?, sourceActivity: String?, sourceFragment: String?) {
        for (listener in listeners) {
            listener.pageWillAppear(timestamp, activity, fragment, sourceActivity, sourceFragment)
        }
    }

    private fun dispatchDisappear(timestamp: Long, activity: String?, fragment: String?, sourceActivity: String?, sourceFragment: String?) {
        for (listener in listeners) {
            listener.pageWillDisappear(timestamp, activity, fragment, sourceActivity, sourceFragment)
        }
    }

    fun addListener(listener: UserBehaviorInterface) {
        listeners.add(listener)
    }
}
