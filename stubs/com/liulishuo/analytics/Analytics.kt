// Stand-in for the maker's analytics library (Analytics): no registry serves it, nor its
// collection backend. Written from the app's calls: events are written to the log.
package com.liulishuo.analytics

import android.app.Activity
import android.util.Log

/**
 * Page views, actions and pause/resume of screens, written to logcat under the tag "Analytics"
 * (nothing is sent anywhere). Actions are logged with the page that was last tracked.
 */
object Analytics {

    private const val TAG = "Analytics"

    @Volatile
    private var currentPage: String? = null

    fun onResume(activity: Activity) {
        Log.d(TAG, "resume ${activity.javaClass.simpleName}")
    }

    fun onPause(activity: Activity) {
        Log.d(TAG, "pause ${activity.javaClass.simpleName}")
    }

    fun trackPage(pageName: String, category: String?, params: Map<String, String?>?) {
        currentPage = pageName
        Log.i(TAG, "page $pageName category=${category.orEmpty()} ${params.orEmpty()}")
    }

    fun trackAction(action: String, params: Map<String, String?>?) {
        Log.i(TAG, "action $action page=${currentPage.orEmpty()} ${params.orEmpty()}")
    }

    fun track(event: String, category: String?, params: Map<String, String?>?) {
        Log.i(TAG, "event $event category=${category.orEmpty()} ${params.orEmpty()}")
    }
}
