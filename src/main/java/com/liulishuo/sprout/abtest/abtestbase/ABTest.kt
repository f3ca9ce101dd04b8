/*
 * Runtime class annotation naming a test, useDefault defaulting false.
 */
package com.liulishuo.sprout.abtest.abtestbase

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ABTest(val testName:String, val useDefault: Boolean=false)
