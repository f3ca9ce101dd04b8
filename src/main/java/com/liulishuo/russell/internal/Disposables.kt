package com.liulishuo.russell.internal

/** Shared by every step that finishes before returning: there is nothing left to cancel. */
private val EmptyDisposable: () -> Unit = {}

/**
 * The cancel handle of a step that has already called back, so cancelling it does nothing.
 */
fun emptyDisposable(): () -> Unit = EmptyDisposable
