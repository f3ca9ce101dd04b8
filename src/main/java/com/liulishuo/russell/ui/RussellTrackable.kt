/*
 * Gives a screen an EnvTracker held in an atomic reference that starts as a fresh TrackerImpl.
 * Assigning a non-null inheritedTracker swaps in that tracker merged with the current one, and
 * create applies an optional parent tracker straight after construction.
 */
package com.liulishuo.russell.ui

import java.util.concurrent.atomic.AtomicReference
import kotlin.properties.Delegates

interface RussellTrackable {
    class Impl : AtomicReference<EnvTracker>(TrackerImpl()), RussellTrackable {
        override val tracker: EnvTracker
            get() = get() ?: TrackerImpl().also { set(it) }

        // Chains the inherited tracker in front of the current one, unless it is already chained.
        override var inheritedTracker: EnvTracker? by Delegates.observable<EnvTracker?>(null) { _, _, newTracker ->
            if (newTracker != null) {
                do {
                    val current = get()
                    // When the tracker is already chained, next equals current, so the swap
                    // succeeds without a change. A failed swap means another thread replaced the
                    // reference, so the loop reads it again.
                    val next = if (current is ChainedTracker) current else newTracker.merge(current ?: TrackerImpl())
                } while (!compareAndSet(current, next))
            }
        }
    }

    companion object {
        fun create(tracker: EnvTracker? = null) = Impl().also {
            if (tracker != null) {
                it.inheritedTracker = tracker
            }
        }
    }

    var inheritedTracker: EnvTracker?
    val tracker: EnvTracker
}
