package com.liulishuo.sprout.mvi

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.orbitmvi.orbit.Container
import org.orbitmvi.orbit.ContainerHost
import org.orbitmvi.orbit.container
import org.orbitmvi.orbit.syntax.simple.intent
import org.orbitmvi.orbit.syntax.simple.reduce

var PageState.isCache: Boolean
    get() {
        // A state with no stored attribute reads as not cached.
        return PageStateAttrFactory[this@isCache, "isCache"] as Boolean? ?: false
    }
    set(value) {
        PageStateAttrFactory.put(this@isCache, "isCache", value)
    }

/**
 * The base of the pages' view models: an Orbit container of [PageState] and [SideEffect] that
 * starts in [CommonPageState.Uninitialized], whose intents run on the main thread and stop when
 * the view model is cleared.
 *
 * The first read of [container] (the fragment starting to collect) calls [onCreate]: it shows the
 * cached state if the page set a [cacheConfig] and one is stored, then runs [loadInitialData] and
 * [loadPageData]. From then on every state of the configured class that was not itself read from
 * the cache is stored under the config's key for the next start.
 */
abstract class BaseViewModel : ViewModel(), ContainerHost<PageState, SideEffect> {

    /** Which state to keep for the next start, and under which key; null keeps nothing. */
    var cacheConfig: CacheConfig? = null

    /** Where [cacheConfig]'s states are kept. */
    protected open val cacheRepository: ISimpleCacheRepoRepository
        get() = SimpleCacheRepoRepository

    // A load that fails (no network, an error answer) shows the page's failed state, from which
    // the page offers a retry, instead of ending the app.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + CoroutineExceptionHandler { _, e ->
        intent { reduce { CommonPageState.Failed(e.message ?: e.toString()) } }
    })

    private var created = false

    private val realContainer: Container<PageState, SideEffect> by lazy {
        scope.container<PageState, SideEffect>(CommonPageState.Uninitialized).also { container ->
            scope.launch {
                container.stateFlow.collect { saveToCache(it) }
            }
        }
    }

    override val container: Container<PageState, SideEffect>
        get() {
            val container = realContainer
            if (!created) {
                created = true
                onCreate()
            }
            return container
        }

    /** Runs once, on the first read of [container]. */
    open fun onCreate() {
        intent {
            restoreFromCache()
            loadInitialData()
            loadPageData()
        }
    }

    /** Loads what the page needs once per view model, beside its content. */
    open fun loadInitialData() {}

    /** Loads (or reloads) the page's content. */
    open fun loadPageData() {}

    /** Reloads the page after the user asked to. */
    open fun refresh() = loadPageData()

    /** Whether the page shows its loading state while it loads. */
    open fun isLoadingEnabled(): Boolean = true

    /** Adjusts a state read from the cache before it is shown; the default shows it as stored. */
    open suspend fun processCache(cache: PageState): PageState = cache

    private suspend fun org.orbitmvi.orbit.syntax.simple.SimpleSyntax<PageState, SideEffect>.restoreFromCache() {
        val config = cacheConfig ?: return
        val cached = try {
            cacheRepository.loadState(config.cacheKey, config.kClazz.java)
        } catch (e: Exception) {
            null
        } ?: return
        val shown = processCache(cached)
        shown.isCache = true
        // Fresh data that arrived first is kept.
        reduce { if (state === CommonPageState.Uninitialized) shown else state }
    }

    private suspend fun saveToCache(state: PageState) {
        val config = cacheConfig ?: return
        if (state.isCache || !config.kClazz.isInstance(state)) return
        try {
            cacheRepository.saveState(config.cacheKey, state)
        } catch (e: Exception) {
            // A state that cannot be stored is only not cached.
        }
    }

    override fun onCleared() {
        super.onCleared()
        scope.cancel()
    }
}
