/*
 * Turns the page appear and disappear callbacks from CollectUserBehavior into ClientPageEvent
 * messages and sends them. The page id and source id join the activity name and fragment name with
 * "#". Attributes recorded through addAttribute wait in a map keyed by page name. The next appear
 * or disappear event whose page matches takes them and removes them, so each attribute goes out at
 * most once. Both callbacks return early when page events are disabled, and they log any failure
 * without rethrowing.
 */
package com.liulishuo.thanos.user.behavior

import com.liulishuo.thanossdk.utils.ControlFeatureStateUtils
import com.liulishuo.thanossdk.utils.ThanosSelfLog
import java.util.concurrent.ConcurrentHashMap
import okio.ByteString
import thanos.ClientPageEvent

/**
 * 页面事件的收集和拼装
 */
internal object CollectPageEvent : UserBehaviorInterface {

    const val TAG = "CollectPageEvent"

    private var eventBuilder = ClientPageEvent.Builder()
    /**
     * Keys have the form "pageName#attrKey". A concurrent map lets entries be removed while
     * collectAttributes iterates over its keys.
     */
    private val attributeMap = ConcurrentHashMap<String, String>()

    override fun pageWillAppear(timestamp: Long, activityName: String?, fragmentName: String?, sourceActivityName: String?, sourceFragmentName: String?) {
        if (!ControlFeatureStateUtils.isClientPageEventEnabled()) return

        try {
            // For example, activity "A" with fragment "F" gives "A#F". With no fragment the id is
            // just "A", and the source id is built the same way.
            val pageId = fragmentName?.let {
                "$activityName#$it"
            } ?: activityName
            val sourceId = sourceFragmentName?.let {
                "$sourceActivityName#$it"
            } ?: sourceActivityName
            val event = eventBuilder.status(ClientPageEvent.PageStatus.APPEAR)
                .page_id(pageId).source_id(sourceId)
                .attributes(collectAttributes(activityName, fragmentName))
                .appear_timestamp_usec(timestamp).build()
            CollectUserBehaviorUtils.sendUserBehavior("ClientPageEvent", ByteString.of(*event.encode()))
            CollectUserBehaviorUtils.logUserBehavior(TAG, event)
            // A new builder after each successful send keeps the appear timestamp of one event off
            // a later disappear event.
            eventBuilder = ClientPageEvent.Builder()
        } catch (e: Exception) {
            ThanosSelfLog.d(TAG) { e.toString() }
        }
    }

    override fun pageWillDisappear(timestamp: Long, activityName: String?, fragmentName: String?, sourceActivityName: String?, sourceFragmentName: String?) {
        if (!ControlFeatureStateUtils.isClientPageEventEnabled()) return

        try {
            val pageId = fragmentName?.let {
                "$activityName#$it"
            } ?: activityName
            val sourceId = sourceFragmentName?.let {
                "$sourceActivityName#$it"
            } ?: sourceActivityName
            val event = eventBuilder.status(ClientPageEvent.PageStatus.DISAPPEAR)
                .page_id(pageId).source_id(sourceId)
                .attributes(collectAttributes(activityName, fragmentName))
                .disappear_timestamp_usec(timestamp).build()
            CollectUserBehaviorUtils.sendUserBehavior("ClientPageEvent", ByteString.of(*event.encode()))
            CollectUserBehaviorUtils.logUserBehavior(TAG, event)
            eventBuilder = ClientPageEvent.Builder()
        } catch (e: Exception) {
            ThanosSelfLog.d(TAG) { e.toString() }
        }
    }

    fun register() {
        CollectUserBehavior.addListener(this)
    }

    fun addAttribute(pageName: String?, key: String?, value: String?) {
        if (pageName != null && key != null && value != null)
            // Any argument left null means nothing is recorded. The same page and key pair
            // overwrites the earlier value.
            attributeMap["$pageName#$key"] = value
    }

    private fun collectAttributes(activityName: String?, fragmentName: String?): HashMap<String, String> {
        // Attributes are matched against the fragment name when there is one, and otherwise
        // against the activity name.
        val page = fragmentName ?: activityName
        val target = HashMap<String, String>()
        attributeMap.keys.forEach {
            // Splitting at the first "#" turns "com.x.HomeFragment#tab" into the page key
            // "com.x.HomeFragment" and the attribute key "tab".
            val delimiter = it.indexOf("#")
            val pageKey = it.substring(0, delimiter)
            val attrKey = it.substring(delimiter + 1, it.length)
            // This is a substring test, so a page name that contains the recorded page key matches
            // it. A null page matches nothing.
            if (page?.contains(pageKey) == true) {
                // The "null" fallback covers an entry removed between the key iteration and this
                // lookup.
                target[attrKey] = attributeMap[it] ?: "null"
                attributeMap.remove(it)
            }
        }
        return target
    }
}
