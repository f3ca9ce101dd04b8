package com.liulishuo.coherence.base

/**
 * Marks an interface method whose calls, when a stub carries them to another thread
 * ([com.liulishuo.coherence.handler.ThreadStub]), go to the head of that thread's queue instead of
 * its end, e.g. a stop that must not wait behind queued work.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class StubPostHead
