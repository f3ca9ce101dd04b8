/*
 * Starts MonitorCrashService each time any activity resumes and leaves every other lifecycle
 * callback empty. It only takes effect once it is registered on the Application.
 */
package com.liulishuo.sprout.crashpad

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle

class ActivityLifecycleCallbackImpl : Application.ActivityLifecycleCallbacks {
    override fun onActivityPaused(activity: Activity?) {

    }

    override fun onActivityResumed(activity: Activity?) {
        activity?.let {
            // This runs on every resume; Android keeps one instance of a running service and just
            // delivers the start again. Failures, such as start restrictions in the background,
            // are printed and swallowed.
            try {
                EagleLogger.i("onActivityStarted startService")
                it.startService(
                    Intent(
                        activity,
                        MonitorCrashService::class.java
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onActivityStarted(activity: Activity?) {

    }

    override fun onActivityDestroyed(activity: Activity?) {

    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {

    }

    override fun onActivityStopped(activity: Activity?) {

    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {

    }

}
