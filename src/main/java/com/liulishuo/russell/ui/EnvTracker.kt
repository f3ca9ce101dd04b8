package com.liulishuo.russell.ui

import android.os.Bundle
import com.liulishuo.russell.ui.real_name.NavigationActivity

/**
 * Tracks the events of the login screens with an environment: key-value pairs (category, the
 * screen's source, and so on) sent along with every event to [RussellTracker.tracker]. Screens keep
 * their environment across restarts with [saveState] and [restoreState].
 */
interface EnvTracker {
    val envMap: Map<String, String>

    /** Changes the environment; [block] edits a copy that then replaces it. */
    fun updateEnv(block: MutableMap<String, String>.() -> Unit)

    fun saveState(outState: Bundle, key: String)

    fun restoreState(savedInstanceState: Bundle, key: String)

    fun setCategory(category: String) = updateEnv { put(CATEGORY, category) }

    /** This environment in front of [child]'s; changes go to [child]. */
    fun merge(child: EnvTracker): EnvTracker = ChainedTracker(this, child)

    fun onPageView(name: String, params: Map<String, Any?> = emptyMap()) {
        val env = envMap
        RussellTracker.tracker.page(env[CATEGORY].orEmpty(), name, env - CATEGORY + params)
    }

    fun onAction(name: String, params: Map<String, Any?> = emptyMap()) {
        val env = envMap
        RussellTracker.tracker.action(env[CATEGORY].orEmpty(), name, env - CATEGORY + params)
    }

    fun onClick(name: String) = onAction(name)

    companion object {
        const val CATEGORY = "category"
    }
}

/**
 * An inherited environment ([parent], for example the app-wide one) in front of a screen's own
 * ([child]); a key the child sets wins.
 */
class ChainedTracker(val parent: EnvTracker, val child: EnvTracker) : EnvTracker {
    override val envMap: Map<String, String>
        get() = parent.envMap + child.envMap

    override fun updateEnv(block: MutableMap<String, String>.() -> Unit) = child.updateEnv(block)

    override fun saveState(outState: Bundle, key: String) = child.saveState(outState, key)

    override fun restoreState(savedInstanceState: Bundle, key: String) = child.restoreState(savedInstanceState, key)

    override fun toString(): String = "[Chained $parent -> $child]"
}

/** Reports the real-name status the user had when the binding screen opened. */
internal fun trackBindStatus(activity: NavigationActivity?, currentStatus: String) {
    val tracker: EnvTracker = activity?.tracker ?: RussellTracker
    tracker.onAction("bind_status", mapOf("current_status" to currentStatus))
}
