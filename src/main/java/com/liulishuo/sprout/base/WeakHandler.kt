/*
 * Handler that holds its target only through a weak reference and passes each message on to the
 * subclass's handleTarget.
 */
package com.liulishuo.sprout.base

import android.os.Handler
import android.os.Looper
import android.os.Message

import java.lang.ref.WeakReference

abstract class WeakHandler<T> : Handler {
    private val reference: WeakReference<T>

    /**
     * Handler's no-argument constructor ties this handler to the calling thread's Looper.
     */
    constructor(target: T) {
        this.reference = WeakReference(target)
    }

    constructor(target: T, looper: Looper) : super(looper) {
        this.reference = WeakReference(target)
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        // Once the target has been collected, the message is dropped.
        val target = reference.get() ?: return
        handleTarget(target, msg)
    }

    abstract fun handleTarget(target: T, msg: Message)
}
