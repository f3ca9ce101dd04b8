/*
 * Sends a ClientAppStateEvent, ACTIVE or BACKGROUND, stamped with the current time in
 * microseconds. CollectUserBehavior calls it when the app's foreground state changes. Each
 * successful report swaps in a new builder, so no field from one event can leak into the next. Any
 * failure is logged, and the caller never sees it.
 */
package com.liulishuo.thanos.user.behavior

import com.liulishuo.thanossdk.utils.ThanosSelfLog
import com.liulishuo.thanossdk.utils.TimeUtils
import okio.ByteString
import thanos.ClientAppStateEvent

object CollectAppStateEvent {
    var TAG = "CollectAppStateEvent"
        private set

    init {
        TAG = "CollectAppStateEvent"
    }
    private var eventBuilder = ClientAppStateEvent.Builder()

    fun reportAppForeground() {
        try {
            val event = eventBuilder.event_type(ClientAppStateEvent.EventType.ACTIVE)
                .timestamp_usec(TimeUtils.currentTimeMicros()).build()
            CollectUserBehaviorUtils.sendUserBehavior("ClientAppStateEvent", ByteString.of(*event.encode()))
            CollectUserBehaviorUtils.logUserBehavior(TAG, event)
            // This line is reached only after a successful send. After an exception the old
            // builder is kept, but the next call overwrites both of its fields anyway.
            eventBuilder = ClientAppStateEvent.Builder()
        } catch (e: Exception) {
            ThanosSelfLog.d(TAG) { e.toString() }
        }
    }

    fun reportAppBackground() {
        try {
            val event = eventBuilder.event_type(ClientAppStateEvent.EventType.BACKGROUND)
                .timestamp_usec(TimeUtils.currentTimeMicros()).build()
            CollectUserBehaviorUtils.sendUserBehavior("ClientAppStateEvent", ByteString.of(*event.encode()))
            CollectUserBehaviorUtils.logUserBehavior(TAG, event)
            eventBuilder = ClientAppStateEvent.Builder()
        } catch (e: Exception) {
            ThanosSelfLog.d(TAG) { e.toString() }
        }
    }
}
