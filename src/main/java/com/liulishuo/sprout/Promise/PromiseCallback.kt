/*
 * Runtime-retained class annotation with an enabled flag defaulting to true.
 */
package com.liulishuo.sprout.Promise

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class PromiseCallback(val enabled: Boolean=true)
