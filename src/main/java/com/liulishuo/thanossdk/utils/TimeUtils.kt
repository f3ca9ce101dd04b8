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
     * The time part of a file name, e.g. "_1700000000000". Two calls in one millisecond give the
     * same suffix; the caller (FileUtils) puts a random UUID before it, which keeps names unique.
     */
    fun getTimeSuffix(): String = "_" + System.currentTimeMillis()
}
