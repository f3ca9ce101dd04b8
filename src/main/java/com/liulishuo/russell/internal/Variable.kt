package com.liulishuo.russell.internal

/**
 * A value that can be watched. The SDK listeners (WeChat, QQ, Weibo) drop each login outcome here,
 * and the step that started the login watches it until an outcome arrives.
 *
 * A new subscriber is told the current value at once and then every later one. Listeners run on the
 * thread that sets the value.
 */
class Variable<T>(initial: T) {

    /** The watchable side of a [Variable]. */
    interface Observable<out T> {
        /** Starts watching; the returned action stops it. */
        fun subscribe(listener: (T) -> Unit): () -> Unit
    }

    @Volatile
    private var listeners: List<(T) -> Unit> = emptyList()

    @Volatile
    var value: T = initial
        set(value) {
            field = value
            listeners.forEach { it(value) }
        }

    fun observable(): Observable<T> = object : Observable<T> {
        override fun subscribe(listener: (T) -> Unit): () -> Unit {
            synchronized(this@Variable) { listeners = listeners + listener }
            listener(value)
            return { synchronized(this@Variable) { listeners = listeners - listener } }
        }
    }
}
