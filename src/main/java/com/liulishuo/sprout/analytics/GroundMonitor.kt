/*
 * Watches activity lifecycle callbacks, once init registers the object with the Application, to
 * tell when the app moves between foreground and background. A resume raises the foreground flag
 * and an activity stop asks RunTimeHelper whether the app is still in front. Each change is logged
 * and passed to UmsGroundListener. The flag makes foreground notices fire once per transition,
 * while background notices fire on any stop the helper reports as background. Activity creations
 * are forwarded to a single optional ActivityCreateListener.
 */
package com.liulishuo.sprout.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.liulishuo.brick.util.RunTimeHelper
import com.liulishuo.sprout.utils.SproutLog

object GroundMonitor : Application.ActivityLifecycleCallbacks {
    private var context: Context? = null
    /**
     * Set by a resume and cleared only by notifyBackground, so repeated resumes do not re-send
     * onForeground.
     */
    private var foreground = false
    private var activityCreateListener: ActivityCreateListener? = null
    private fun notifyForeground(context: Context) {
        if (!foreground) {
            foreground = true
            SproutLog.i("GroundMonitor", "onForeground")
            UmsGroundListener.getInstance().onForeground()
        }
    }

    private fun notifyBackground(context: Context) {
        // Unlike notifyForeground, this does not check the flag, so every stop while the helper
        // reports background sends onBackground again.
        if (!isAppInForeground(context)) {
            foreground = false
            SproutLog.i("GroundMonitor", "onBackground")
            UmsGroundListener.getInstance().onBackground()
        }
    }

    private fun isAppInForeground(context: Context): Boolean {
        return try {
            RunTimeHelper.isAppOnForeground(context)
        } catch (e: Exception) {
            // A throw from the helper counts as background, so that stop still clears the flag and
            // notifies.
            false
        }
    }

    fun init(mContext: Application) {
        this.context = mContext
        mContext.registerActivityLifecycleCallbacks(this)
    }

    fun setActivityCreateListener(listener: ActivityCreateListener) {
        // Only one listener is kept; a later call replaces the earlier one.
        activityCreateListener = listener
    }

    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        notifyForeground(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    override fun onActivityStopped(activity: Activity) {
        notifyBackground(activity)
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        if (activityCreateListener != null) {
            activityCreateListener!!.onActivityCreate(activity)
        }
    }

    override fun onActivityStarted(activity: Activity) {}
}
