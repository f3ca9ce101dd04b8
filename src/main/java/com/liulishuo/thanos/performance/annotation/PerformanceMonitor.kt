package com.liulishuo.thanos.performance.annotation

/**
 * Marks an Activity or fragment class whose page performance is timed when the SDK runs with
 * PagePerformanceStrategy.ANNOTATION; PagePerformCollection looks it up by reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class PerformanceMonitor
