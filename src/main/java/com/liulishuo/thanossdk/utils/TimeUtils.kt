package com.liulishuo.thanossdk.utils

/**
 * The SDK's clock. Every `*_usec` field of the Thanos messages and every timestamp handed to the
 * lifecycle dispatchers (ThanosActivityLifeCycle, ThanosFragmentLifeCycle) and to
 * WebViewPerformanceHandler is wall-clock time in microseconds, so all of them take it from here.
 */
object TimeUtils {

    /**
     * Wall-clock time in microseconds, at millisecond precision: 1,234 ms gives 1,234,000.
     */
    fun currentTimeMicros(): Long = System.currentTimeMillis() * 1000

    /**
     * A suffix that makes file names written in the same process unique and sortable by time.
     */
    fun getTimeSuffix(): String = "_" + System.currentTimeMillis()
}
