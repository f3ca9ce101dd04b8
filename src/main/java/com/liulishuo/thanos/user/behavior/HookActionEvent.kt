package com.liulishuo.thanos.user.behavior

import android.view.View

/**
 * The call instrumented click listeners (data-binding callbacks, views, dialogs) make when a view
 * is clicked: the click is recorded as a ClientActionEvent of the current page.
 */
object HookActionEvent {

    fun trackViewClick(view: View?) {
        CollectActionEvent.trackView(view)
    }
}
