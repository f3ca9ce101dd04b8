// Stand-in for the download library's task group: the maker's download library is not served by
// any registry in the form the app uses. Keeps the short member names
// the callers use (pJ, ahI, Y, a).
package com.liulishuo.filedownloader

/**
 * Starts several tasks that share one [listener]. The settings made here ([pJ], [ahI]) apply to
 * every task when [start] runs.
 */
class FileDownloadQueueSet(private val listener: FileDownloadListener) {
    private val tasks = ArrayList<BaseDownloadTask>()
    private var autoRetryTimes: Int? = null
    private var progressCallbacks = true

    /** How many times each failed task is tried again. */
    fun pJ(autoRetryTimes: Int): FileDownloadQueueSet {
        this.autoRetryTimes = autoRetryTimes
        return this
    }

    /** Turns progress callbacks off for every task of this set. */
    fun ahI(): FileDownloadQueueSet {
        progressCallbacks = false
        return this
    }

    /** Adds the tasks of [tasks]. */
    fun Y(tasks: List<BaseDownloadTask>): FileDownloadQueueSet {
        this.tasks.addAll(tasks)
        return this
    }

    fun a(task: BaseDownloadTask): FileDownloadQueueSet {
        tasks.add(task)
        return this
    }

    /** Adds the non-null tasks of [tasks]. */
    fun a(tasks: Array<BaseDownloadTask?>): FileDownloadQueueSet {
        tasks.filterNotNullTo(this.tasks)
        return this
    }

    fun start() {
        for (task in tasks) {
            task.setListener(listener)
            autoRetryTimes?.let { task.pC(it) }
            (task as? DownloadTaskAdapter)?.progressCallbacks = progressCallbacks
            task.start()
        }
    }
}
