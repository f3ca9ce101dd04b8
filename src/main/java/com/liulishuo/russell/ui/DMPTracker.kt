package com.liulishuo.russell.ui

import android.util.Log

/**
 * Receives the warnings and events of the login library's data reporting. The app sets its own
 * with [setTracker] (to forward them to its analytics); until then [Warn] logs them.
 */
interface DMPTracker {
    fun trackWarn(name: String, params: Map<String, String>)

    fun trackEvent(name: String, params: Map<String, String>)

    /** Writes each warning and event to the log. */
    object Warn : DMPTracker {
        override fun trackWarn(name: String, params: Map<String, String>) {
            Log.w("DMPTracker", "{type = warn, name = $name, params = $params}")
        }

        override fun trackEvent(name: String, params: Map<String, String>) {
            Log.w("DMPTracker", "{type = event, name = $name, params = $params}")
        }
    }

    companion object {
        @Volatile
        private var current: DMPTracker = Warn

        val tracker: DMPTracker get() = current

        fun setTracker(tracker: DMPTracker) {
            current = tracker
        }
    }
}
