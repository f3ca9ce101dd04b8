/*
 * A process-wide singleton that passes each published event to every registered observer, calling
 * them one after another on the publishing thread; observers must register before publishing to
 * receive events.
 */
package com.liulishuo.sprout.live.event

import java.util.concurrent.CopyOnWriteArraySet

/**
 * 事件发布者，将事件分发给所有已注册的观察者
 */
object EventPublisher {
    /**
     * 线程安全的观察者集合，分发期间可安全增删观察者。
     */
    private val observers = CopyOnWriteArraySet<EventObserver>()

    fun addObserver(eventObserver: EventObserver) {
        // A set ignores duplicates, so adding the same observer twice still delivers each event
        // once.
        observers.add(eventObserver)
    }

    fun removeObserver(eventObserver: EventObserver) {
        observers.remove(eventObserver)
    }

    fun publish(event: Event) {
        // Iterates over a snapshot, so an observer removed during dispatch still gets this event.
        observers.forEach {
            it.onEvent(event)
        }
    }

    interface EventObserver {
        fun onEvent(event: Event)
    }
}
