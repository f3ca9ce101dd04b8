/*
 * Throttles a callback-style async source. A call starts the source only if no run is pending and
 * intervalMS has passed since the last run finished. Dropped calls never get a callback.
 */
package com.liulishuo.cdn_ha

internal class ThrottledAsync<T>(
    val upstream: ((T) -> Unit) -> Unit,
    val intervalMS: Long,
    val mq: ((Unit) -> Unit) -> Unit
) : ((T) -> Unit) -> Unit {

    override fun invoke(callback: (T) -> Unit) = mq {
        val throttled = running || System.currentTimeMillis() - lastRunTime < intervalMS
        if (!throttled) {
            running = true
            upstream { result ->
                mq {
                    try {
                        callback(result)
                    } finally {
                        // This sits in finally, so a throwing callback still releases the
                        // throttle.
                        lastRunTime = System.currentTimeMillis()
                        running = false
                    }
                }
            }
        }
    }

    private var lastRunTime: Long = 0
    private var running: Boolean = false

}
