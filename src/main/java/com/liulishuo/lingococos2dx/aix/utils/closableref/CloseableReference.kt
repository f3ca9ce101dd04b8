package com.liulishuo.lingococos2dx.aix.utils.closableref

import com.liulishuo.lingococos2dx.aix.utils.RecyclerAbleData
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * A counted reference to a media frame that travels through the media pipeline: every holder
 * closes its own reference, [clone] gives a further holder one, and when the last is closed the
 * value goes back to its pool ([RecyclerAbleData]) or is closed ([Closeable]). Closing twice does
 * nothing.
 */
class CloseableReference<T : Any> private constructor(
    private val shared: Shared<T>
) : Closeable, Cloneable {

    private val closed = AtomicBoolean(false)

    /** The value; it must not be used after [close]. */
    fun get(): T {
        check(!closed.get()) { "reference already closed" }
        return shared.value
    }

    /** A further reference to the same value, to be closed by its new holder. */
    public override fun clone(): CloseableReference<T> {
        check(!closed.get()) { "reference already closed" }
        shared.count.incrementAndGet()
        return CloseableReference(shared)
    }

    override fun close() {
        if (closed.compareAndSet(false, true) && shared.count.decrementAndGet() == 0) {
            when (val value = shared.value) {
                is RecyclerAbleData -> value.recycle()
                is Closeable -> value.close()
            }
        }
    }

    private class Shared<T : Any>(val value: T) {
        val count = AtomicInteger(1)
    }

    companion object {
        @JvmStatic
        fun <T : Any> of(value: T): CloseableReference<T> = CloseableReference(Shared(value))
    }
}
