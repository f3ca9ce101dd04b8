package com.liulishuo.lingococos2dx.aix.utils

/**
 * Media data that is taken from a [RecycleDataPool] and given back when its last
 * CloseableReference closes, so that frame buffers are reused instead of allocated per frame.
 */
abstract class RecyclerAbleData {

    @Volatile
    private var owner: ((RecyclerAbleData) -> Unit)? = null

    /** A short description for logs, e.g. the frame's size and buffer capacities. */
    abstract fun toDebugString(): String

    internal fun attachTo(owner: (RecyclerAbleData) -> Unit) {
        this.owner = owner
    }

    /** Gives the data back to the pool it came from; data made outside a pool is left alone. */
    fun recycle() {
        val pool = owner ?: return
        owner = null
        pool(this)
    }
}
