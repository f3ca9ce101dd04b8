package com.liulishuo.sprout.base

import io.reactivex.Scheduler

/**
 * Provides the [Scheduler]s used by the app.
 */
interface SchedulerProvider {
    /**
     * Callers choose a scheduler by the kind of work instead of naming one directly.
     */
    fun computation(): Scheduler
    fun io(): Scheduler
    fun ui(): Scheduler
}
