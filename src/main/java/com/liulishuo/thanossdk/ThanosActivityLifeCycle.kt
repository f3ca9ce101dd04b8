/*
 * Fans Activity lifecycle events out to every registered listener in registration order, passing
 * each one the same activity, timestamp and trace id.
 */
package com.liulishuo.thanossdk

import android.app.Activity
import com.liulishuo.thanossdk.interfaces.IActivityLifeCycleListener

/**
 * 分发 Activity 被拉起时的生命周期
 */
object ThanosActivityLifeCycle {
    /**
     * Has no locking, and listeners are never removed once added.
     */
    private val listeners = mutableListOf<IActivityLifeCycleListener>()

    fun addListener(listener: IActivityLifeCycleListener) {
        // Duplicates are kept, so a listener added twice receives each event twice.
        listeners.add(listener)
    }

    fun dispatchActivityCreated(activity: Activity, timestamp: Long, traceId: String?) {
        // Each dispatch method only forwards; the timestamp and traceId come from the caller and
        // are passed on unchanged.
        listeners.forEach { it.onActivityCreated(activity, timestamp, traceId) }
    }

    fun dispatchActivityStarted(activity: Activity, timestamp: Long, traceId: String?) {
        listeners.forEach { it.onActivityStarted(activity, timestamp, traceId) }
    }

    fun dispatchActivityResumed(activity: Activity, timestamp: Long, traceId: String?) {
        listeners.forEach { it.onActivityResumed(activity, timestamp, traceId) }
    }

    fun dispatchActivityStopped(activity: Activity, timestamp: Long, traceId: String?) {
        listeners.forEach { it.onActivityStopped(activity, timestamp, traceId) }
    }

    fun dispatchActivityDestroyed(activity: Activity, timestamp: Long, traceId: String?) {
        listeners.forEach { it.onActivityDestroyed(activity, timestamp, traceId) }
    }

    fun dispatchActivityPaused(activity: Activity, timestamp: Long, traceId: String?) {
        listeners.forEach { it.onActivityPaused(activity, timestamp, traceId) }
    }
}
