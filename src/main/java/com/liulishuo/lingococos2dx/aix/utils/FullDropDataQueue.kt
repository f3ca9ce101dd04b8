package com.liulishuo.lingococos2dx.aix.utils

/**
 * Drops every waiting frame when full, so the consumer jumps to the newest one (video, where only
 * the latest picture matters).
 */
class FullDropDataQueue(capacity: Int) : DropDataQueue(capacity) {
    override fun selectDrop(droppable: List<Task>): List<Task> = droppable
}
