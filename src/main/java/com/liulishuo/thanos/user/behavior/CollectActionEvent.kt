/*
 * Builds a ClientActionEvent for each view passed to trackView and sends it. The event carries the
 * current microsecond timestamp, the view's id pair, a page id and any attributes added since the
 * last successful send. The page id comes from the activity name that the page-appear callback
 * last delivered. That callback only fires after register has added this object to
 * CollectUserBehavior.
 */
package com.liulishuo.thanos.user.behavior

import android.view.View
import com.liulishuo.thanossdk.utils.ControlFeatureStateUtils
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import com.liulishuo.thanossdk.utils.TimeUtils
import okio.ByteString
import thanos.ClientActionEvent

/**
 * 行为事件的收集和拼装
 */
internal object CollectActionEvent : UserBehaviorInterface {
    private var TAG = "CollectActionEvent"

    init {
        TAG = "CollectActionEvent"
    }
    private var currentPageId: String? = null
    private var attributes = HashMap<String, String>()
    private var eventBuilder = ClientActionEvent.Builder()

    /**
     * Only the activity name is kept. Fragment and source names play no part in the page id here.
     */
    override fun pageWillAppear(timestamp: Long, activityName: String?, fragmentName: String?, sourceActivityName: String?, sourceFragmentName: String?) {
        //记录下当前的页面id
        currentPageId = activityName
    }

    /**
     * Disappear is ignored, so currentPageId keeps the last appeared activity until the next
     * appear.
     */
    override fun pageWillDisappear(timestamp: Long, activityName: String?, fragmentName: String?, sourceActivityName: String?, sourceFragmentName: String?) {
    }

    fun register() {
        CollectUserBehavior.addListener(this)
    }

    fun addAttribute(key: String?, value: String?) {
        if (key != null && value != null)
            // A pair with a null key or value is dropped. A repeated key overwrites the earlier
            // value.
            attributes[key] = value
    }

    public fun trackView(view: View?) {
        if (!ControlFeatureStateUtils.isClientActionEventEnabled()) return

        if (view == null) return
        try {
            val timestamp = TimeUtils.currentTimeMicros()
            val viewIdPair = ViewUtils.getViewIdPair(view)
            // For example, currentPageId "Main" gives "Main" when the second id is null, and
            // "Main#list" when it is "list". If no page has appeared yet, the result is null or
            // "null#list".
            var pageId = if (viewIdPair.second == null) {
                currentPageId
            } else {
                "$currentPageId#${viewIdPair.second}"
            }

            val event = eventBuilder.action_timestamp_usec(timestamp)
                .attributes(attributes).page_id(pageId)
                .action_view_id(viewIdPair.first).build()
            CollectUserBehaviorUtils.sendUserBehavior("ClientActionEvent", ByteString.of(*event.encode()))
            CollectUserBehaviorUtils.logUserBehavior(TAG, event)
            // The attributes are replaced only after the send and log succeed, so after an
            // exception they carry over to the next tracked view.
            attributes = HashMap()
        } catch (e: Exception) {
            ThanosSelfLog.d(TAG) { e.toString() }
        }
    }
}
