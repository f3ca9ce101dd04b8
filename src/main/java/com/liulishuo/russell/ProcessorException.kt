package com.liulishuo.russell

/**
 * Why a flow failed: the original [error] and the [descriptors] of the steps up to the one that
 * failed. Steps wrap every failure in this, so callers look at [rootCause] to tell a cancel or a
 * server error apart.
 */
class ProcessorException(
    val error: Throwable,
    val descriptors: List<Descriptor>
) : Exception("Failed at ${descriptors.lastOrNull()}: $error", error) {

    companion object {
        /**
         * Wraps [error] with [descriptors]; an error that already is a ProcessorException keeps its
         * own cause and takes the new path.
         */
        fun wrap(error: Throwable, descriptors: List<Descriptor>): ProcessorException =
            ProcessorException(if (error is ProcessorException) error.error else error, descriptors)
    }
}

/**
 * The error under any number of [ProcessorException] layers ([e] itself when it is no
 * ProcessorException). Nullable because callers fall back to the outer error.
 */
fun rootCause(e: Throwable): Throwable? {
    var current: Throwable = e
    while (current is ProcessorException) {
        current = current.error
    }
    return current
}

// The other names the app's screens use for the same unwrapping.

fun ProcessorException.unwrap(): Throwable = rootCause(this) ?: this

fun ProcessorException.rootCause(): Throwable? = rootCause(this)

val ProcessorException.rootCause: Throwable? get() = rootCause(this)

val ProcessorException.peeled: Throwable? get() = rootCause(this)

fun ProcessorException.unwrapCause(): Throwable? = rootCause(this)
