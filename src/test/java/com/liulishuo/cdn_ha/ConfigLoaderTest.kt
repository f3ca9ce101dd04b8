package com.liulishuo.cdn_ha

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The CDN route config loader: one load at a time, a failed load keeps the cache, stale values expire. */
class ConfigLoaderTest {
    @Test
    fun loadsOnceCachesAndKeepsOldValueOnFailure() {
        val pending = mutableListOf<(String?) -> Unit>()
        @Suppress("UNCHECKED_CAST")
        val loader = ConfigLoader<String>(validDurationMS = 60_000, fetchAfterMS = 0) { done ->
            pending += done as (String?) -> Unit
        }
        assertNull(loader.getValue())
        assertNull(loader.getValue())
        assertEquals("one load at a time", 1, pending.size)
        pending.removeAt(0)("hosts-v1")
        assertEquals("hosts-v1", loader.getValue()) // fetchAfterMS = 0: a reload starts
        pending.removeAt(0)(null)
        assertEquals("a failed load keeps the cache", "hosts-v1", loader.getValue())
        assertEquals(1, pending.size)
    }

    @Test
    fun staleValueIsNotReturned() {
        val loader = ConfigLoader<String>(validDurationMS = -1, fetchAfterMS = Long.MAX_VALUE) { it("v") }
        assertNull(loader.getValue())
        assertNull(loader.getValue())
    }
}
