package com.liulishuo.sprout.Promise

/**
 * this annotation for method to mark
 * the return type of this method will be ignored
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PromiseIgnore
