package com.liulishuo.sprout.mvi

import java.lang.ref.WeakReference

/**
 * Attributes kept beside a [PageState] instance (whether it came from the cache), so that states
 * can stay plain data classes. Keyed by identity: an equal state loaded from the server is not a
 * cached one. Entries go when their state is collected.
 */
internal object PageStateAttrFactory {

    private class Entry(state: PageState) {
        val state = WeakReference(state)
        val attrs = HashMap<String, Any?>()
    }

    private val entries = ArrayList<Entry>()

    @Synchronized
    operator fun get(state: PageState, key: String): Any? =
        entries.firstOrNull { it.state.get() === state }?.attrs?.get(key)

    @Synchronized
    fun put(state: PageState, key: String, value: Any?) {
        entries.removeAll { it.state.get() == null }
        val entry = entries.firstOrNull { it.state.get() === state }
            ?: Entry(state).also { entries.add(it) }
        entry.attrs[key] = value
    }
}
