package com.liulishuo.sprout.Promise

/**
 * mark the end of the Promise
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PromiseEnd
