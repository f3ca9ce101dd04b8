/*
 * Collects Rx disposables, coroutine jobs and plain callbacks so that one cancel() call can tear
 * them all down together.
 */
package com.liulishuo.sprout

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Job

class Cancelable : ICancelable {
    private val disposables = CompositeDisposable()
    private val cancelActions = mutableListOf<() -> Unit>()
    private val jobs = mutableListOf<Job>()

    /**
     * Runs the callbacks first, then disposes and drops the disposables and cancels the jobs.
     * Every list ends up empty, so a second cancel does nothing and the holder can take new work.
     */
    override fun cancel() {
        cancelActions.forEach { it.invoke() }
        disposables.clear()
        jobs.forEach { job -> job.cancel() }
        jobs.clear()
        disposables.clear()
        cancelActions.clear()
    }

    override fun addCancelAction(func: () -> Unit) {
        cancelActions += func
    }

    override fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun addJob(job: Job) {
        jobs.add(job)
    }
}
