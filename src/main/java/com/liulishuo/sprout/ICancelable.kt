/*
 * Contract for a holder that gathers cancel actions, disposables and jobs, and releases all of
 * them at cancel().
 */
package com.liulishuo.sprout

import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Job

interface ICancelable {
    fun addCancelAction(func: () -> Unit)
    fun addDisposable(disposable: Disposable)
    fun addJob(job: Job)
    fun cancel()
}
