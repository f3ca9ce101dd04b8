/*
 * Callback interface that GroundMonitor uses to pass on each activity creation; the activity
 * argument is nullable.
 */
package com.liulishuo.sprout.analytics

import android.app.Activity

interface ActivityCreateListener {
    fun onActivityCreate(activity: Activity?)
}
