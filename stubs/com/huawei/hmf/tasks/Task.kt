// Stand-in for Huawei's hmf Task: the HMS SDK is not served by any registry. Only the members the
// app calls.
package com.huawei.hmf.tasks

/**
 * The result of an HMS call. The stand-in's tasks are already complete when they are returned, so
 * a listener added with [addOnCompleteListener] runs at once.
 */
class Task<TResult> private constructor(
    val isSuccessful: Boolean,
    val exception: Exception?
) {
    /** Adds a completion listener; runs it now. */
    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        listener.onComplete(this)
        return this
    }

    companion object {
        /** A completed task that failed with [exception]. */
        fun <TResult> failed(exception: Exception): Task<TResult> = Task(false, exception)
    }
}
