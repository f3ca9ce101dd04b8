package com.liulishuo.russell.internal

/**
 * One cancel handle for the several requests a flow starts. Calling it cancels everything added so
 * far; anything added afterwards is cancelled at once, so a late request never outlives its flow.
 *
 * [disposables] is either the list of pending cancel actions or [AlreadyDisposed]; a flow that
 * restarts a step (a new captcha round) swaps the list under the object's lock.
 */
class CompositeDisposable : () -> Unit {

    /** Marks a composite that has been cancelled. */
    object AlreadyDisposed

    @Volatile
    var disposables: Any = emptyList<() -> Unit>()

    val isDisposed: Boolean
        get() = disposables == AlreadyDisposed

    /** Tracks [disposable]; when this composite is already cancelled, [disposable] is run now. */
    infix fun add(disposable: () -> Unit) {
        val added = synchronized(this) {
            val current = disposables
            if (current == AlreadyDisposed) {
                false
            } else {
                @Suppress("UNCHECKED_CAST")
                disposables = (current as List<() -> Unit>) + disposable
                true
            }
        }
        if (!added) disposable()
    }

    operator fun plusAssign(disposable: () -> Unit) = add(disposable)

    operator fun plus(disposable: () -> Unit): CompositeDisposable = apply { add(disposable) }

    /** Cancels every tracked action once; later calls do nothing. */
    override fun invoke() {
        val pending = synchronized(this) {
            val current = disposables
            disposables = AlreadyDisposed
            current
        }
        if (pending is List<*>) {
            pending.forEach {
                @Suppress("UNCHECKED_CAST")
                (it as () -> Unit).invoke()
            }
        }
    }
}
