/*
 * Implements ITrack by calling UmsEvent directly when running in the main process and otherwise
 * handing the event to UmsService, which forwards it through intents. Each method checks the
 * process on its own. Page and action params are copied into a fresh HashMap before they are sent.
 */
package com.liulishuo.sprout.analytics

import android.content.Context
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.utils.AppUtil
import com.liulishuo.ums.UmsEvent

internal class Track : ITrack {
    override fun onResume(c: Context) {
        if (AppUtil.isMainProcess(c)) {
            // Uses the application context rather than c, so SproutApplication.context must
            // already be set before any main-process resume.
            UmsEvent.onResume(SproutApplication.context!!)
        } else {
            UmsService.sendResume(c)
        }
    }

    override fun onPause(c: Context) {
        if (AppUtil.isMainProcess(c)) {
            UmsEvent.onPause(SproutApplication.context!!)
        } else {
            UmsService.sendPause(c)
        }
    }

    override fun trackPage(pageName: String, category: String, params: MutableMap<String, String>) {
        // Page and action events check the process with SproutApplication.instance rather than a
        // context passed in by the caller.
        if (AppUtil.isMainProcess(SproutApplication.instance)) {
            UmsEvent.doPage(pageName, category, HashMap(params))
        } else {
            UmsService.sendPage(
                SproutApplication.context!!,
                pageName,
                category,
                HashMap(params)
            )
        }
    }

    override fun trackAction(action: String, params: MutableMap<String, String>) {
        if (AppUtil.isMainProcess(SproutApplication.instance)) {
            UmsEvent.doAction(action, HashMap(params))
        } else {
            UmsService.sendAction(
                SproutApplication.context!!,
                action,
                HashMap(params)
            )
        }
    }
}
