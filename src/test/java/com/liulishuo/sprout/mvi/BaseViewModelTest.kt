/*
 * Tests the page view-model base, driving each instance through its container. The first access to
 * the container makes the base call loadInitialData and loadPageData. The state and side effect
 * that loadPageData posts are then read from the container's flows. A state whose class a
 * CacheConfig names is stored under that config's key. A later instance with the same config
 * starts from the stored state, marked with isCache.
 */
package com.liulishuo.sprout.mvi

import android.os.Looper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.orbitmvi.orbit.syntax.simple.intent
import org.orbitmvi.orbit.syntax.simple.postSideEffect
import org.orbitmvi.orbit.syntax.simple.reduce
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The pages' view-model base: loading on first use, states, side effects and the page cache. */
@RunWith(RobolectricTestRunner::class)
class BaseViewModelTest {

    data class Loaded(val items: List<String> = emptyList()) : PageState()
    object Done : SideEffect()

    class PageViewModel(private val items: List<String>) : BaseViewModel() {
        /**
         * Counts loadInitialData calls so the test can check that reading the container twice
         * loads only once.
         */
        var initialLoads = 0

        override fun loadInitialData() {
            initialLoads++
        }

        override fun loadPageData() = intent {
            reduce { Loaded(items) }
            postSideEffect(Done)
        }
    }

    /**
     * Gives up silently after 200 rounds of about 10 ms each; the assertion that follows then
     * reports the failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            // Runs the posted main-thread work first, then checks the condition.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun theFirstUseLoadsThePageAndDeliversItsStateAndSideEffects() {
        val viewModel = PageViewModel(listOf("a"))
        val container = viewModel.container
        waitFor { container.stateFlow.value is Loaded }

        assertEquals(Loaded(listOf("a")), container.stateFlow.value)
        assertEquals(Done, runBlocking { withTimeout(2000) { container.sideEffectFlow.first() } })
        // Reads the container a second time, so the count of 1 below shows that only the first use
        // loads.
        viewModel.container
        assertEquals(1, viewModel.initialLoads)
    }

    @Test
    fun aConfiguredStateIsShownFromTheCacheOnTheNextStart() {
        val config = CacheConfig("BaseViewModelTest", Loaded::class)
        val first = PageViewModel(listOf("cached")).apply { cacheConfig = config }
        waitFor { first.container.stateFlow.value is Loaded }
        val fresh = first.container.stateFlow.value
        assertFalse(fresh.isCache)
        // Waits until the state has been written under the cache key. Without this wait, the
        // second instance could start before the write and find nothing.
        waitFor {
            runBlocking { SimpleCacheRepoRepository.loadState(config.cacheKey, Loaded::class.java) } != null
        }

        // Declares no loader of its own and only shares the config, so the Loaded state it shows
        // is the one stored by the first instance.
        val second = object : BaseViewModel() {}.apply { cacheConfig = config }
        waitFor { second.container.stateFlow.value is Loaded }
        val restored = second.container.stateFlow.value
        assertEquals(Loaded(listOf("cached")), restored)
        assertTrue(restored.isCache)
    }
}
