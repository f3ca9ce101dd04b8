package com.liulishuo.sprout.utils

import io.reactivex.Single
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A value fetched with one request and kept for the process (the user's packages): readers get
 * the kept value unless they ask for a refresh, and readers arriving while a request runs share
 * it. A failed request keeps nothing, so the next reader asks again.
 */
abstract class BaseSingleRequest<T : Any> {

    /** The request that fetches the value. */
    protected abstract fun request(): Single<T>

    @Volatile
    private var value: T? = null
    private var running: Single<T>? = null

    /** The kept value, or a new request for it when there is none or [forceRefresh] is set. */
    fun getData(forceRefresh: Boolean): Single<T> = Single.defer {
        val kept = value
        if (kept != null && !forceRefresh) {
            Single.just(kept)
        } else {
            synchronized(this) {
                running ?: request()
                    .doOnSuccess { value = it }
                    .doFinally { synchronized(this) { running = null } }
                    .cache()
                    .also { running = it }
            }
        }
    }

    /** [getData] for coroutines: suspends until the value arrives, throws what the request threw. */
    suspend fun loadData(forceRefresh: Boolean): T = suspendCancellableCoroutine { continuation ->
        val disposable = getData(forceRefresh).subscribe(
            { continuation.resume(it) },
            { continuation.resumeWithException(it) }
        )
        continuation.invokeOnCancellation { disposable.dispose() }
    }
}
