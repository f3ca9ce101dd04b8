package com.liulishuo.lingococos2dx.aix.utils

/**
 * Drops the older half of the waiting frames when full, so a consumer that falls behind loses as
 * little as it must (audio, where every gap is heard).
 */
class HalfDropDataQueue(capacity: Int) : DropDataQueue(capacity) {
    override fun selectDrop(droppable: List<Task>): List<Task> =
        droppable.take((droppable.size / 2).coerceAtLeast(1))
}
