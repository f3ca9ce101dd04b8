// Stand-in for Huawei's hmf OnCompleteListener: the HMS SDK is not served by any registry.
package com.huawei.hmf.tasks

/** Told when a [Task] completes, successfully or not. */
interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
