package com.liulishuo.lingococos2dx.aix.utils

import java.util.concurrent.ConcurrentHashMap

/**
 * Pools of reusable media data, one per data class. Within a pool, data is kept by a key that
 * callers build from what must match for reuse (size and buffer capacities), so a reused object
 * always has room for the new frame.
 */
object RecycleDataPool {

    /** Idle objects kept per key; more are left to the garbage collector. */
    private const val MAX_IDLE_PER_KEY = 4

    private val pools = ConcurrentHashMap<Class<*>, Pool<*>>()

    @JvmStatic
    fun <T : RecyclerAbleData> getPool(type: Class<T>): Pool<T> {
        @Suppress("UNCHECKED_CAST")
        return pools.getOrPut(type) { Pool<T>() } as Pool<T>
    }

    class Pool<T : RecyclerAbleData> internal constructor() {
        private val idle = HashMap<String, ArrayDeque<T>>()

        /**
         * An idle object of [key] passed through [reset], or a new one from [create]. Either way it
         * comes back here when recycled.
         */
        fun obtain(key: String, create: () -> T, reset: (T) -> Unit): T {
            val reused = synchronized(idle) { idle[key]?.removeFirstOrNull() }
            val data = reused?.also(reset) ?: create()
            data.attachTo { give(key, it) }
            return data
        }

        private fun give(key: String, data: RecyclerAbleData) {
            @Suppress("UNCHECKED_CAST")
            val item = data as T
            synchronized(idle) {
                val queue = idle.getOrPut(key) { ArrayDeque() }
                if (queue.size < MAX_IDLE_PER_KEY && queue.none { it === item }) {
                    queue.addLast(item)
                }
            }
        }
    }
}
