// Stand-in for the player library's playback statistics: the maker's player library is not served
// by any registry. Filled from ExoPlayer's PlaybackStats.
package com.liulishuo.lingoplayer

/** Totals of one finished playback session. */
data class Stats(
    val rebufferCount: Int,
    val playbackDurationMs: Long,
    val rebufferDurationMs: Long,
    val joinTimeMs: Long,
    val droppedFrames: Long
)
