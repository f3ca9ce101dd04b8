package com.liulishuo.thanossdk.network.report

/**
 * Told on the main thread when requests to the watched hosts keep failing
 * (NetworkErrorWatcher). Returning true consumes the event, so later listeners are not told.
 */
interface NetworkBreakListener {
    fun onNetworkBreak(): Boolean
}
