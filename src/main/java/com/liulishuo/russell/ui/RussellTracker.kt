/*
 * Declares the page and action event sink, a warning-log fallback, string codes for real-name
 * tracking and a shared EnvTracker. Setting RealNameTracker.status maps the new status to a
 * CurrentStatus code and reports it through trackBindStatus together with navigationActivity. The
 * companion holds the swappable sink, which defaults to Warn.
 */
package com.liulishuo.russell.ui

import android.util.Log
import com.liulishuo.russell.RealName
import com.liulishuo.russell.ui.real_name.navigationActivity
import kotlin.properties.Delegates

interface RussellTracker {
    /**
     * Fallback sink that only writes each event to the Android warning log under the tag
     * RussellTracker, with its type, category, name and params.
     */
    object Warn : RussellTracker {
        override fun page(
            category: String,
            name: String,
            params: Map<String, Any?>
        ) {
            Log.w("RussellTracker", "{type = page, category = $category, name = $name, params = $params}")
        }

        override fun action(
            category: String,
            name: String,
            params: Map<String, Any?>
        ) {
            Log.w("RussellTracker", "{type = action, category = $category, name = $name, params = $params}")
        }
    }

    fun page(
        category: String,
        name: String,
        params: Map<String, Any?> = emptyMap()
    )

    fun action(
        category: String,
        name: String,
        params: Map<String, Any?> = emptyMap(),
    )

    object RealNameTracker {
        object Source {
            const val code0 = "0"
            const val code1 = "1"
            const val code2 = "2"
            const val code3 = "3"
            const val code4 = "4"
            const val code5 = "5"
            const val code8 = "8"
            const val code9 = "9"
            const val login = "10"
        }

        object CurrentStatus {
            const val code2 = "2"
            const val code1 = "1"
            const val code0 = "0"
        }

        object TargetStatus {
            const val code2 = "2"
            const val code1 = "1"
            const val code0 = "0"
        }

        object BindMobilePromptSource {
            const val code0 = "0"
            const val code1 = "1"
            const val code2 = "2"
        }

        // Runs on every assignment, including null: a null or unverified status gives code0, a
        // verified and weakly bound status gives code1, and any other verified status gives code2.
        var status: RealName.Status?
            by Delegates.observable<RealName.Status?>(null) { _, _, status ->
                val currentStatus = when {
                    status?.isVerified != true -> {
                        CurrentStatus.code0
                    }
                    status?.isWeakBinding == true -> {
                        CurrentStatus.code1
                    }
                    else -> CurrentStatus.code2
                }
                trackBindStatus(navigationActivity, currentStatus)
            }
    }

    /**
     * The companion is itself an EnvTracker backed by its own TrackerImpl, and setCategory runs
     * once when the companion is first initialized.
     */
    companion object : EnvTracker by TrackerImpl() {
        init {
            setCategory("russell_sdk")
        }

        var tracker: RussellTracker = Warn
    }
}
