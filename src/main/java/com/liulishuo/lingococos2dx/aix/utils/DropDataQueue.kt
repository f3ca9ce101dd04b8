package com.liulishuo.lingococos2dx.aix.utils

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The bounded queue between a media source and the [MediaDispatcher] thread. Frames may be
 * dropped when the consumer falls behind: once [capacity] droppable tasks wait, [selectDrop]
 * picks the ones to throw away, and each dropped task releases its frame. Tasks that are not
 * droppable (the pipeline's create and release) are always kept, in order.
 */
abstract class DropDataQueue(protected val capacity: Int) {

    /** One unit of work for the dispatcher thread. */
    class Task(val droppable: Boolean, val run: () -> Unit, val drop: () -> Unit = {})

    private val lock = ReentrantLock()
    private val notEmpty = lock.newCondition()
    private val tasks = ArrayDeque<Task>()

    /** Chooses which of the waiting droppable tasks (oldest first) to drop. */
    protected abstract fun selectDrop(droppable: List<Task>): List<Task>

    fun offer(task: Task) {
        val dropped = lock.withLock {
            val droppable = tasks.filter { it.droppable }
            val dropped = if (task.droppable && droppable.size >= capacity) {
                selectDrop(droppable).also { drop -> tasks.removeAll { it in drop } }
            } else {
                emptyList()
            }
            tasks.addLast(task)
            notEmpty.signal()
            dropped
        }
        dropped.forEach { it.drop() }
    }

    /** Waits for the next task. */
    @Throws(InterruptedException::class)
    fun take(): Task = lock.withLock {
        while (tasks.isEmpty()) {
            notEmpty.await()
        }
        tasks.removeFirst()
    }

    /** Drops every waiting task. */
    fun clear() {
        val dropped = lock.withLock { tasks.toList().also { tasks.clear() } }
        dropped.forEach { it.drop() }
    }
}
