// Stand-in for the player library's statistics listener: the maker's player library is not served
// by any registry. Keeps the short member name b that a caller overrides.
package com.liulishuo.lingoplayer

/**
 * Receives [Stats] when a playback session ends (new media, stop or release). Callers override
 * either [onStats] or [b]; [onStats] forwards to [b].
 */
interface PlayerAnalyticsListener {
    fun onStats(stats: Stats) {
        b(stats)
    }

    fun b(stats: Stats?) {
    }
}
