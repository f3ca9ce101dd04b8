/*
 * Checks through CloseableReference and a clone when a pooled Frame is handed out again. While any
 * reference is still open, obtain builds a new frame with its factory. Once every reference is
 * closed, obtain returns the same object and runs the reset lambda on it.
 */
package com.liulishuo.lingococos2dx.aix.utils

import com.liulishuo.lingococos2dx.aix.utils.closableref.CloseableReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

/** A pooled frame is reused for the same key only after its last reference is closed. */
class RecycleDataPoolTest {

    private class Frame(val size: Int) : RecyclerAbleData() {
        /**
         * Incremented by the reset lambda that each obtain call in the test passes.
         */
        var resets = 0
        override fun toDebugString() = "Frame|$size"
    }

    @Test
    fun frameReturnsToThePoolWhenTheLastReferenceCloses() {
        val pool = RecycleDataPool.getPool(Frame::class.java)
        val first = pool.obtain("Frame|4", { Frame(4) }, { it.resets++ })
        val ref = CloseableReference.of(first)
        val clone = ref.clone()
        ref.close()
        ref.close()

        assertNotSame("still held by the clone", first, pool.obtain("Frame|4", { Frame(4) }, { it.resets++ }))
        clone.close()
        assertNotSame("other keys don't share", first, pool.obtain("Frame|8", { Frame(8) }, { it.resets++ }))
        val reused = pool.obtain("Frame|4", { Frame(4) }, { it.resets++ })
        assertSame(first, reused)
        // The count of 1 on the reused object shows that the reset ran once across its creation
        // and its reuse.
        assertEquals(1, reused.resets)
    }
}
