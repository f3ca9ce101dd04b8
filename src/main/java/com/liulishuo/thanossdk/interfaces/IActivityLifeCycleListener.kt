/*
 * Activity lifecycle callbacks. Each one gets the activity, a timestamp and a nullable page name.
 * Every method has an empty default body, so an implementer overrides only the events it cares
 * about.
 */
package com.liulishuo.thanossdk.interfaces

import android.app.Activity

interface IActivityLifeCycleListener {

    fun onActivityCreated(
        activity: Activity,
        timestamp: Long,
        pageName: String?,
    ) {
    }

    fun onActivityStarted(
        activity: Activity,
        timestamp: Long,
        pageName: String?,
    ) {
    }

    fun onActivityResumed(
        activity: Activity,
        timestamp: Long,
        pageName: String?,
    ) {
    }

    fun onActivityPaused(
        activity: Activity,
        timestamp: Long,
        pageName: String?,
    ) {
    }

    fun onActivityStopped(
        activity: Activity,
        timestamp: Long,
        pageName: String?,
    ) {
    }

    fun onActivityDestroyed(
        activity: Activity,
        timestamp: Long,
        pageName: String?,
    ) {
    }

}
