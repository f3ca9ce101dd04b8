/*
 * Reports each resumed activity to the page info window. On every resume it builds a WindowData
 * from the activity's simple class name and, when the activity implements IPageInfo, puts its page
 * title into pageUrl. It then hands the data to PageInfoHelper.sendData, and the other lifecycle
 * callbacks do nothing.
 */
package com.liulishuo.sprout.homepage

import android.app.Activity
import android.app.Application
import android.os.Bundle

class PageInfoActivityCallbacks internal constructor() : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        val pageName = activity.javaClass.simpleName
        val data = WindowData(pageName)
        if (activity is IPageInfo) data.pageUrl = activity.getPageTitle()
        PageInfoHelper.sendData(data)
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
