package com.liulishuo.sprout.Promise

/**
 * mark the first method
 * and work with @PromiseEnd annotation
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PromiseStart
