/*
 * Keeps deferred dialog blocks in one shared queue: runNext starts one, and each dismissal runs
 * the next or, once the queue is empty, calls the listener.
 */
package com.liulishuo.sprout.homepage

import java.util.ArrayDeque

object HomeDialogQueue {
    private var listener: (() -> Unit)? = null
    private val queue = ArrayDeque<(() -> Unit)>()
    fun runNext() {
        queue.pollFirst()?.invoke()
    }
    fun enqueue(block: () -> Unit) {
        // push adds at the front and pollFirst takes from the front, so the most recently enqueued
        // block runs first.
        queue.push(block)
    }
    interface IQueueDialog{
        fun onShow()
        fun onDismiss()
    }
    class DefaultQueueDialog:HomeDialogQueue.IQueueDialog{
        override fun onShow(){

        }
        override fun onDismiss(){
            // Show the next queued dialog, or notify the listener when there is none
            queue.pollFirst()?.invoke() ?: listener?.invoke()
        }
    }

    /**
     * Replaces any earlier listener; it is called only from onDismiss, never from runNext.
     */
    fun setListener(listener: () -> Unit) {
        HomeDialogQueue.listener = listener
    }
}
