/*
 * Starts a named activity in a new task with an "action" extra and optional extras, then ends the
 * current process.
 */
package com.liulishuo.sprout.submarine

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle

object Utils {
    /**
     * 启动传入的 activity，然后退出当前进程
     */
    fun launchCallback(
        context: Context,
        componentName: ComponentName,
        action: String,
        bundle: Bundle? = null
    ) {
        val intent = Intent()
        // NEW_TASK lets a context that is not an Activity start the activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.component = componentName
        intent.putExtra("action", action)
        if (bundle != null) {
            // Extras are merged after "action", so a bundle carrying its own "action" key replaces
            // the given value.
            intent.putExtras(bundle)
        }
        context.startActivity(intent)
        //退出当前进程
        Runtime.getRuntime().exit(0)
    }
}
