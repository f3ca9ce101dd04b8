/*
 * Keeps tracking environment strings in an atomic reference to an immutable map. updateEnv
 * rebuilds the map from a mutable copy and swaps it in atomically. saveState writes the map into a
 * nested Bundle under a key, and restoreState reads that Bundle back and merges it through
 * updateEnv.
 */
package com.liulishuo.russell.ui

import android.os.Bundle
import java.util.concurrent.atomic.AtomicReference
import kotlinx.collections.immutable.ImmutableMap
import kotlinx.collections.immutable.immutableMapOf
import kotlinx.collections.immutable.persistentMapOf

class TrackerImpl(val envHolder: AtomicReference<ImmutableMap<String, String>> = AtomicReference(immutableMapOf())): EnvTracker {
    override val envMap: Map<String, String>
        get() = envHolder.get() ?: immutableMapOf()

    override fun saveState(outState: Bundle, key: String) {
        val map = envHolder.get()
        if (map != null) {
            outState.putParcelable(
                key,
                Bundle().let { bundle ->
                    map.forEach {
                        bundle.putString(it.key, it.value)
                    }
                    bundle
                }
            )
        }
    }

    override fun restoreState(savedInstanceState: Bundle, key: String) {
        val bundle = savedInstanceState.getBundle(key)
        if (bundle != null) {
            val set = bundle.keySet()
            // Keys whose value is not a String are dropped. The result is merged with putAll, so
            // restored keys overwrite current ones and other current keys stay.
            val map = set.fold(immutableMapOf<String, String>()) { acc, key  ->
                bundle.getString(key)?.let { stringValue ->
                    acc.put(key, stringValue)
                } ?: acc
            }
            if (map != null) {
                updateEnv { putAll(map) }
            }
        }
    }

    override fun updateEnv(block: MutableMap<String, String>.() -> Unit) {
        // Retries until no other thread replaced the map between the read and the swap.
        do {
            val current = envHolder.get()
            // The block may run more than once when the swap is contested, each time on a fresh
            // copy of the current map.
            val next = persistentMapOf<String, String>().putAll(current.orEmpty().toMutableMap().apply(block))
        } while (!envHolder.compareAndSet(current, next))
    }

    override fun toString(): String = "[Impl ${envHolder.get()}]"
}
