/*
 * Runtime function annotation carrying a variation name and default flag.
 */
package com.liulishuo.sprout.abtest.abtestbase

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ABTestMethod(val isDefault: Boolean=false, val name: String)
